import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The callbacks a Stage makes on the object that handles its nodes. A state is a node id of the
 * flow table, a group is the node's resource group.
 */
public interface ScreenHandler {
   /** The app is shown again: pick the music again and redraw everything. */
   void onResume();

   /**
    * Stage.onSuspend only passes this on.
    */
   void onSuspend();

   /** The next update returns the handler's back result. */
   void requestBack();

   /** One tick of the current node: -1 for nothing, otherwise a result the table has an exit for. */
   int update(int state, MenuList menu, int delta);

   void paint(int state, MenuList menu, Graphics graphics);

   /** Called only when the node has a menu; ends by painting the menu. */
   void paintBackground(int state, Graphics graphics, MenuList menu);

   /** Draws a transition; fromState is -1 (and fromGroup -1) before the first node. */
   void paintScene(Graphics graphics, int progress, int fromState, int toState, int fromGroup, int toGroup);

   void keyEvent(int state, MenuList menu, int key, int type);

   void pointerEvent(int state, MenuList menu, int x, int y, int type);

   /**
    * The index is -1 for a menu title, otherwise the entry index.
    */
   String getLabel(int state, int textId, int index);

   /**
    * Called once the node is entered. previous is -1 for the first node, and menu is null for a
    * node without one.
    */
   void onScreenChanged(int previous, int state, MenuList menu);

   /**
    * Called when a transition starts, never before the first node.
    */
   void onScreenExit(int state, int next);

   /**
    * Asked once per condition on the path taken. Conditions in the branch not taken are not asked.
    */
   boolean checkCondition(int id);

   void onCommand(int state, int command);

   /** False makes the Stage pass over the node to its default exit. */
   boolean isSelectable(int state);

   boolean showsSoftKeys(int state);

   /** Number of onScreenStep calls made while the node is built. */
   int getBuildSteps(int state);

   int getMinTransitionTime(int state);

   /** True keeps the loaded group when a node of the other group is entered. */
   boolean groupsCompatible(int loadedGroup, int group);

   /**
    * Asked only when the group differs from the loaded one. loadStep then runs steps 0 to this
    * count minus 1, before the build steps.
    */
   int getLoadSteps(int group);

   void loadStep(int group, int step);

   void releaseResources(int group);

   /**
    * Set true when the transition to the node starts and false when it is entered.
    */
   void setPanelVisible(int state, int group, boolean visible);

   void onScreenStep(int state, int step);

   void initMenu(int state, MenuList menu, int type, int itemCount, int titleFlag);

   void setTitle(int state, MenuList menu, String text, Image image, int align);

   void setTitleWithIcon(int state, MenuList menu, String text, AnimatedSprite icon, int align);

   void setColumnFlag(MenuList menu, int value, int column);

   void addItem(int state, MenuList menu, int index, int type, String text, AnimatedSprite icon, Image[] images, int command);

   void addOptionItem(int state, MenuList menu, int index, String text, AnimatedSprite icon, Image[] images, String[] options, AnimatedSprite optionIcon, Image[] optionImages, int command);

   void addEditItem(int state, MenuList menu, int index, int type, String text, String hint, AnimatedSprite icon, Image[] images, int maxLength, int command);

   void queryItemVisible(int state, int index);

   void applyStyle(int state, MenuList menu, int style);

   void setupItems(int state, MenuList menu);

   /**
    * Phase 1 runs while the menu is built, phases 2 and 3 after onScreenChanged.
    */
   void populateList(int state, MenuList menu, int phase);
}
