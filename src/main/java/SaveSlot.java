import javax.microedition.lcdui.Graphics;

public final class SaveSlot
  implements Drawable
{
  public int bodyVariant, animState, armVariant, legVariant, shoeVariant, hatVariant, gloveVariant;
  public int armOffset, legOffset;
  public boolean flipped, compact, ready;
  public Hero body;
  private Hero handSprite;
  private Hero footSprite;
  private Hero hatSprite;
  private Hero shoeSprite;
  public Motion motion;
  String label;

  public SaveSlot()
  {
    this.reset();
  }

  /**
   * Builds the five layers from the current variants. It must run before setPose, tick or draw
   * have any effect.
   */
  public final void createSprites(Game s)
  {
    // The first ready slot in the profile shares its body, given this slot's own frames. If none
    // is ready, a new body is built.
    int dressIndex = -1;
    for(int i = 0; i < s.profile.slots.length; i++){
		if(s.profile.slots[i].ready){
			dressIndex = i;
			break;
		}
	}

    if(dressIndex < 0){
		this.body = new Hero(138, 144, s.getImage(68 + this.bodyVariant));
	}else if(s.profile.slots[dressIndex].body == null){
		this.body = new Hero(138, 144, s.getImage(68 + this.bodyVariant));
	}else{
		this.body = s.profile.slots[dressIndex].body.withFrames(Game.loadFrames(138, s.getImage(68 + this.bodyVariant)));
	}

    // Non-compact slots take image indices 4 higher for the hand and foot layers.
    this.handSprite = new Hero(142 + (!this.compact ?  this.armOffset + 4 : this.armOffset), 148 + (!this.compact ?  this.armOffset + 4 : this.armOffset), s.getImage(40 + this.animState));
    this.footSprite = new Hero(150 + (!this.compact ?  this.legOffset + 4 : this.legOffset), 156 + (!this.compact ?  this.legOffset + 4 : this.legOffset), s.getImage(48 + this.armVariant));

    if(this.hatVariant == 0){
		this.hatSprite = new Hero(139, 145, s.getImage(0 + this.legVariant));
	}else if(this.hatVariant == 1){
		this.hatSprite = new Hero(139, 145, s.getImage(108 + this.legVariant));
	}else if(this.hatVariant == 2){
		this.hatSprite = new Hero(140, 146, s.getImage(8 + this.legVariant));
	}else if(this.hatVariant == 3){
		this.hatSprite = new Hero(141, 147, s.getImage(16 + this.legVariant));
	}else if(this.hatVariant == 4){
		this.hatSprite = new Hero(140, 146, s.getImage(24 + this.legVariant));
	}else{
		this.hatSprite = new Hero(140, 146, s.getImage(32 + this.legVariant));
	}

    // gloveVariant 2 and 3 apply only when compact. Any other combination leaves shoeSprite
    // unchanged, which is null after release.
    if(this.gloveVariant == 0){
		this.shoeSprite = new Hero(158, 164, s.getImage(56 + this.shoeVariant));
	}else if( !this.compact && this.gloveVariant == 1){
		this.shoeSprite = new Hero(160, 165, s.getImage(60 + this.shoeVariant));
	}else if(this.compact && this.gloveVariant == 1){
		this.shoeSprite = new Hero(159, 166, s.getImage(64 + this.shoeVariant));
	}else if(this.compact && this.gloveVariant == 2){
		this.shoeSprite = new Hero(159, 166, s.getImage(116 + this.shoeVariant));
	}else if(this.compact && this.gloveVariant == 3){
		this.shoeSprite = new Hero(159, 166, s.getImage(101 + this.shoeVariant));
	}

    // the first body built defines the shared body size
    if(s.bodyHeight == 0)
    {
      s.bodyHeight = this.body.height;
      s.bodyWidth = this.body.width;
    }

    this.body.frameDelay = 200;
    this.handSprite.frameDelay = 200;
    this.footSprite.frameDelay = 200;
    this.hatSprite.frameDelay = 200;
    this.shoeSprite.frameDelay = 200;
	this.ready = true;
  }

  /**
   * Drops all layers so their images can be reclaimed. It has no effect if the slot was never
   * built.
   */
  public final void release()
  {
    if(this.ready){
		this.body = null;
		this.hatSprite = null;
		this.shoeSprite = null;
		this.handSprite = null;
		this.footSprite = null;
		System.gc();
		this.ready = false;
    }
  }

  /**
   * hatVariant defaults to 2. release runs last, so the slot always ends unbuilt.
   */
  public final void reset()
  {
	this.motion = new Motion();
	this.bodyVariant = 0;
	this.animState = 0;
	this.armVariant = 0;
	this.legVariant = 0;
	this.shoeVariant = 0;
	this.hatVariant = 2;
	this.gloveVariant = 0;
	this.armOffset = 0;
	this.legOffset = 0;
	this.flipped = false;
	this.compact = false;
	this.label = "";
    this.release();
  }

  public final void setPose(int p, int f)
  {
    if(this.ready){
		this.body.playState = 2;
		this.body.setAnimation(p);
		this.body.loopCount = f;
	}
  }

  public final void tick(long dt)
  {
    if(this.ready){
		this.motion.step();
		this.body.update(dt);
    }
  }

  public final void draw(Graphics g, int x, int y, int anchor)
  {
	if(this.ready){
		// Hat and shoe layers number their animations 8 lower from 10 upward, so body animation 12
		// draws their animation 4.
		int adjAnim = this.body.animation >= 10 ? this.body.animation - 8 : this.body.animation;
		this.body.draw(g, x, y, this.body.frame, this.body.animation, anchor);
		this.hatSprite.draw(g, x, y, this.body.frame, adjAnim, anchor);
		this.shoeSprite.draw(g, x, y, this.body.frame, adjAnim, anchor);
		this.handSprite.draw(g, x, y, this.body.frame, this.body.animation, anchor);
		this.footSprite.draw(g, x, y, this.body.frame, this.body.animation, anchor);
    }
  }
}
