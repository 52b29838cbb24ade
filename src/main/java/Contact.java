/**
 * Links two objects: calls Cars.relabelGroup with the target's group first if source.mode is
 * already positive, else the source's group first, then stores both ends and increments each mode.
 */
public final class Contact {
   public boolean linked;
   public GameObject from;
   public GameObject to;
   public int restLength;
   public int priority;
   public int rank;

   public final void link(GameObject source, GameObject target) {
      if (source.mode > 0) {
         Cars.relabelGroup(target.group, source.group);
      } else {
         Cars.relabelGroup(source.group, target.group);
      }

      this.from = source;
      source.mode++;
      this.to = target;
      target.mode++;
   }
}
