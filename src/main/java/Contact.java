public final class Contact {
   public boolean linked;
   public Node from;
   public Node to;
   public int weight;
   public int priority;
   public int rank;

   /**
    * Each call counts one more link on both nodes through mode, so the same pair linked twice is
    * counted twice.
    */
   public final void link(Node source, Node target) {
      // A source that already has links keeps its group as the merge target; otherwise the
      // target's group takes over.
      if (source.mode > 0) {
         Groups.merge(target.group, source.group);
      } else {
         Groups.merge(source.group, target.group);
      }

      this.from = source;
      source.mode++;
      this.to = target;
      target.mode++;
   }
}
