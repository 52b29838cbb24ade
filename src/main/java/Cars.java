/**
 * Keeps fixed pools of game objects and links in static arrays, with the physics and grouping
 * helpers that work on them. initPools must run first: it allocates 120 objects and 100 links
 * once, and spawnSprite and spawnLink then hand out the next pool entry by advancing spriteCount
 * or linkCount and resetting its fields. spawnRope chains spawned objects with rope links.
 * removeLink cuts one link and calls resolveGroup, which floods a fresh group number across the
 * remaining live links and clears flag 1 on every member of a group with no anchor. Gravity is
 * looked up per tile from tileData, and setDirection writes its results into the shared posX,
 * posY, dirX and dirY fields.
 */
public final class Cars
{

  
  static boolean ready = false;

 
  /**
   * Written by setDirection as a whole pixel value shifted left 16, the same fixed point the
   * objects' positions use.
   */
  public static int posX;
  public static int posY;
  /**
   * Unit direction from setDirection, scaled by 256, so 256 means a full pixel along that axis.
   */
  public static int dirX;
  public static int dirY;

  
  /**
   * Only the first spriteCount entries are live; the rest are spare objects waiting to be reused.
   */
  public static GameObject[] sprites;

  
  public static int spriteCount;

 
  /**
   * Only the first linkCount entries have been handed out; removeLink clears a link's linked flag
   * but does not lower the count.
   */
  static Contact[] links;

  
  public static int linkCount;

 
  /**
   * Strength passed to scaleX and scaleY when repelNeighbors pushes objects apart.
   */
  public static int forceScale;

  // Level gravity, added to the velocity of falling sparks each ms.
  public static int gravityX;
  public static int gravityY;


  public static int height;


  public static int frameCount;

  
  /**
   * Row-major tile table read by gravityXAt and gravityYAt, holding at least mapWidth * mapHeight
   * * 2 entries.
   */
  public static int[] tileData;


  public static int mapWidth;

  
  public static int mapHeight;

  // ====================================================================
  // init pools - allocate objects & pools
  // ====================================================================
  public static final void initPools()
  {
    // Restarts the group counter that spawnSprite and resolveGroup draw fresh group numbers from.
    GameObject.lastSpawnY = 0;

    // Objects are created once here and reused, so spawning never allocates.
    sprites = new GameObject[ 120 ];
    spriteCount = 0;
    for ( int i = 0; i < 120; i++ )
      sprites[ i ] = new GameObject();

    links = new Contact[ 100 ];
    linkCount = 0;
    for ( int i = 0; i < 100; i++ )
      links[ i ] = new Contact();
  }

  // ====================================================================
  // scale x
  // ====================================================================
  static final int scaleX( int x, int y, int force )
  {
    // A zero distance becomes 1, so a zero vector scales to 0 instead of dividing by zero. If
    // length(30, 40) is 50, force 10 gives x 6.
    int dist = Game.length( x, y );
    if ( dist == 0 )
      dist = 1;
    return ( x * force ) / dist;
  }

  // ====================================================================
  // scale y
  // ====================================================================
  static final int scaleY( int x, int y, int force )
  {
    // Same as scaleX but returns the y part: if length(30, 40) is 50, force 10 gives y 8.
    int dist = Game.length( x, y );
    if ( dist == 0 )
      dist = 1;
    return ( y * force ) / dist;
  }

  // ====================================================================
  // gravity x at
  // ====================================================================
  public static final int gravityXAt( int x, int y )
  {
    // Shifting right by 4 turns pixels into 16-pixel tiles, and the clamp maps any point off the
    // map to the nearest edge tile, so x -5 gives tile -1 and then 0.
    x = Math.max( 0, Math.min( x >> 4, mapWidth - 1 ) );
    y = Math.max( 0, Math.min( y >> 4, mapHeight - 1 ) );
    // tileData holds two ints per tile: the x gravity at even indexes and the y gravity just
    // after. With mapWidth 20, pixel (40, 18) is tile (2, 1), which is index 44, with y gravity at
    // 45.
    return tileData[ ( ( y * mapWidth ) + x ) << 1 ];
  }

  // ====================================================================
  // gravity y at
  // ====================================================================
  public static final int gravityYAt( int x, int y )
  {
    x = Math.max( 0, Math.min( x >> 4, mapWidth - 1 ) );
    y = Math.max( 0, Math.min( y >> 4, mapHeight - 1 ) );
    // The + 1 reads the second int of the same tile pair.
    return tileData[ ( ( ( y * mapWidth ) + x ) << 1 ) + 1 ];
  }

  // ====================================================================
  // push sprites of the same kind away
  // ====================================================================
  static final void repelNeighbors( GameObject pusher )
  {
    for ( int i = 0; i < spriteCount; i++ )
    {
      GameObject obj = sprites[ i ];
      // The pusher itself, objects of another kind and objects with flag 64 are left alone.
      if ( ( pusher != obj ) && ( pusher.kind == obj.kind ) && !obj.hasFlag( 64 ) )
      {
        // Positions carry 16 fractional bits; the shift gives whole pixels before they are scaled.
        int dx = ( obj.posX - pusher.posX ) >> 16;
        int dy = ( obj.posY - pusher.posY ) >> 16;

        obj.resetForces();
        // The push points from the pusher towards obj, so obj moves away. With an offset of (3,
        // 4), a length of 5, forceScale 10 and mass 100, scaleX gives 6 and forceX gains 6 * 100 *
        // 3 = 1800.
        obj.forceX += ( scaleX( dx, dy, forceScale ) * obj.mass ) * 3;
        obj.forceY += ( scaleY( dx, dy, forceScale ) * obj.mass ) * 3;
      }
    }
  }

  // ====================================================================
  // spawn sprite
  // ====================================================================
  public static final GameObject spawnSprite( int shape, int mass )
  {
    // Nothing checks the pool here: a caller must keep spriteCount below 120, or the array index
    // throws.
    GameObject sprite = sprites[ spriteCount++ ];

    // set defaults
    sprite.flags = 0;
    sprite.setFlag( 4, false );
    // Each spawn takes a fresh group number and tag from the shared counters on GameObject.
    sprite.group = GameObject.lastSpawnY++;
    sprite.tag = GameObject.lastSpawnX++;
    sprite.setFlag( 1, true );
    sprite.setFlag( 2, false );
    sprite.removed = 0;
    sprite.kind = 0;
    sprite.shape = shape;

    sprite.prevY = 0;
    sprite.prevX = 0;
    sprite.posY = 0;
    sprite.posX = 0;
    sprite.forceY = 0;
    sprite.forceX = 0;

    sprite.mass = 100;
    sprite.height = 0;
    sprite.radius = 0;

    sprite.mode = 0;
    sprite.state = 0;
    sprite.disabled = false;
    sprite.stateTimer = 0;
    sprite.idleTicks = 0;

    sprite.lifeTicks = 1;
    // The default comes from GameObject.spawnCount; shape 3 replaces it with 256.
    sprite.bounce = GameObject.spawnCount;
    sprite.removed = 0;
    sprite.slots = null;

    sprite.pinned = true;
    sprite.setFlag( 64, false );
    sprite.setFlag( 8, false );

    sprite.stunTimer = 0;
    sprite.clampTop = 0;
    sprite.setFlag( 32, true );
    sprite.clampLeft = 0;

    // set by shape
    switch ( sprite.shape )
    {
      // Shape 1 picks a kind of 1 plus Game.randomInt(6), then falls into case 4, so both shapes
      // get the given mass and radius 17. Any other shape except 3 keeps mass 100 and radius 0.
      case 1:
        sprite.kind = (byte) ( 1 + Game.randomInt( 6 ) );
      case 4:
        sprite.mass = mass;
        sprite.radius = 17;
        break;

      case 3:
        sprite.radius = 120;
        sprite.height = 30;
        sprite.setFlag( 4, true );
        sprite.bounce = 256;
        break;
    }
    return sprites[ spriteCount - 1 ];
  }

  // ====================================================================
  // add link
  // ====================================================================
  public static final Contact spawnLink( int c1, int c2 )
  {
    // Unlike spawnSprite, a full pool returns null here, so callers must check the result as
    // spawnRope does.
    if ( linkCount >= links.length )
      return null;

    Contact link = links[ linkCount++ ];

    link.linked = true;
    link.priority = c1;

    // The ends stay null until the caller attaches them, as spawnRope does with link.
    link.from = null;
    link.to = null;
    link.rank = 0;

    // set defaults
    switch ( link.priority )
    {
      case 1:
        link.restLength = c2;
        break;

      // Rope links carry rank 100; c2 is their rest length too.
      case 2: // rope
        link.restLength = c2;
        link.rank = 100;
        break;
    }
    return links[ linkCount - 1 ];
  }

  // ====================================================================
  // remove link
  // ====================================================================
  public static final void removeLink( int linkIndex )
  {
    // from and to must both be set. Each end's mode is lowered by one.
    links[ linkIndex ].from.mode--;
    links[ linkIndex ].to.mode--;
    // The link is marked dead before regrouping, so the floods in resolveGroup no longer cross it.
    links[ linkIndex ].linked = false;

    // check group changes due to disconnect  
    if ( links[ linkIndex ].from.hasFlag( 1 ) )
      resolveGroup( links[ linkIndex ].from );
    // Each end is regrouped on its own because the cut may have split them. If they are still
    // connected, the second flood takes both sides into the newer group.
    if ( links[ linkIndex ].to.hasFlag( 1 ) )
      resolveGroup( links[ linkIndex ].to );
  }

  // ====================================================================
  // spawn rope
  //   x1, y1 - start position
  //   x2, y2 - end position
  //   links - number of links
  // ====================================================================
  public static final void spawnRope( int x1, int y1, int x2, int y2, int links, boolean moveable )
  {
    // The locals shadow the static fields, and the parameter links is the segment count, not the
    // pool.
    GameObject[] sprites = Cars.sprites;
    // Positions keep 8 fractional bits so the step between segments is not lost to rounding. From
    // x 0 to x 100 with 4 links, last is 3, dx is 25600 / 3 = 8533, and the segments land at
    // pixels 0, 33, 66 and 99.
    int ropeStart = Cars.spriteCount, posX = x1 << 8, posY = y1 << 8;

    if ( links == 0 )
      links = 1;
    // A rope of one link has no segment to divide by, so it steps by the whole distance.
    int last = Math.max( links - 1, 1 );

    int dx = ( ( ( x2 - x1 ) << 8 ) / last );
    int dy = ( ( ( y2 - y1 ) << 8 ) / last );

    for ( int i = 0; i < links; i++ )
    {
      // Segments start as shape 1 with mass 1000, then get kind 0 and radius 12 in place of the
      // random kind and radius 17.
      spawnSprite( 1, 1000 );
      GameObject rope = sprites[ spriteCount - 1 ];
      rope.setPosition( posX >> 8, posY >> 8 );
      rope.kind = 0;
      rope.radius = 12;

      // set ends pinned
      if ( ( i == 0 ) || ( i == links - 1 ) )
        rope.setFlag( 4, true );

      posX += dx;
      posY += dy;
    }
    // spawn links between rope segments
    for ( int i = 0; i < links - 1; i++ )
    {
      // The rest length is the sum of both radii, 24 for rope segments, so neighbours just touch.
      // Segments are found by offset from ropeStart because they were spawned one after another.
      Contact link = spawnLink( 2, sprites[ ropeStart + i ].radius + sprites[ ropeStart + i + 1 ].radius );
      if ( link != null )
        link.link( sprites[ ropeStart + i ], sprites[ ropeStart + i + 1 ] );
    }
  }

  // ====================================================================
  // is near
  // ====================================================================
  public static final boolean isNear( int x, int y, int radius, int touchX, int touchY )
  {
    x -= touchX;
    y -= touchY;
    // Comparing squares avoids a square root. The test is strict, so with radius 5 an offset of
    // (3, 4) gives 25 < 25, which is false.
    if ( ( x * x ) + ( y * y ) < ( radius * radius ) )
      return true;
    return false;
  }

  // ====================================================================
  // set direction - (speed)
  //
  // ==================================================================== 
  static final void setDirection( int x2, int y2, int x1, int y1, int speed )
  {
    x2 -= x1;
    y2 -= y1;

    // If length(30, 40) is 50, going from (0, 0) to (30, 40) gives dirX 153 and dirY 204. With
    // speed 50, posX becomes (0 + (7650 >> 8)) << 16, that is 29 << 16, and posY becomes 39 << 16.
    int dist = Game.length( x2, y2 );
    dirX = ( x2 << 8 ) / dist;
    dirY = ( y2 << 8 ) / dist;

    posX = ( x1 + ( ( dirX * speed ) >> 8 ) ) << 16;
    posY = ( y1 + ( ( dirY * speed ) >> 8 ) ) << 16;
  }

  // ====================================================================
  // resolve group
  //   sets group due to joins or seperations
  // ====================================================================
  private static void resolveGroup( GameObject search )
  {
    // A fresh number means objects the flood does not reach keep their old group.
    int linkGroup = GameObject.lastSpawnY++;
    search.group = linkGroup;

    int links = linkCount;
    Contact[] linkList = Cars.links;

    boolean finished = false, anchors = false;
    // Full passes over the links repeat until one pass changes nothing. Each pass that goes on
    // adds at least one link's ends, so the number of passes stays near the number of links.
    while ( !finished )
    {
      Contact link;
      finished = true;
      for ( int i = 0; i < links; i++ )
      {
        link = linkList[ i ];
        GameObject from = link.from, to = link.to;

        if ( link.linked )
        {
          // Only links with flag 1 set on both ends carry the group.
          if ( link.from.hasFlag( 1 ) && link.to.hasFlag( 1 ) )
          {
            // link with search
            if ( ( ( from.group == linkGroup ) && ( to.group != linkGroup ) ) || ( ( to.group == linkGroup ) && ( from.group != linkGroup ) ) )
            {
              from.group = linkGroup;
              to.group = linkGroup;
              finished = false;
            }
          }
        }
      }
    }
    GameObject[] sprites = Cars.sprites;
    GameObject obj;

    // The group counts as anchored if any member has flag 4 and a state other than 8, or has kind
    // 7.
    for ( int i = 0; i < Cars.spriteCount; i++ )
    {
      obj = sprites[ i ];
      if ( obj.group == linkGroup )
        if ( ( ( obj.hasFlag( 4 ) ) && ( obj.state != 8 ) ) || ( obj.kind == 7 ) )
          anchors = true;
    }

    // no anchors found so remove all
    if ( !anchors )
      for ( int i = 0; i < Cars.spriteCount; i++ )
      {
        obj = sprites[ i ];

        if ( obj.group == linkGroup )
        {
          // Members whose flag 1 is already clear are skipped, so each member is counted and given
          // effects only once.
          if ( obj.hasFlag( 1 ) )
          {
            Game.spendTurns( 1 );
            Game.addEffect( linkGroup, obj.posX >> 16, obj.posY >> 16 );
            obj.setFlag( 1, false );

            int x = obj.posX >> 16;
            int y = obj.posY >> 16;

            if ( obj.isSolid() )
            {
              // The first argument puts the object's kind above the low byte, with 4 in the low
              // byte.
              Game.effects.spawnEffect( ( obj.kind << 8 ) | 0x4, x, y, 10, 1, true );
            }
          }
        }
      }
  }

  // ====================================================================
  // re-label group (old group, new group)
  //   relabels objects belonging to oldGroup
  // ====================================================================
  public static final void relabelGroup( int oldGroup, int newGroup )
  {
    int count;

    GameObject[] sprites = Cars.sprites;

    count = Cars.spriteCount;
    for ( int i = 0; i < count; i++ )
    {
      // Only live entries are scanned; spare pool objects keep whatever group they had.
      if ( sprites[ i ].group == oldGroup )
        sprites[ i ].group = newGroup;
    }
  }
}
