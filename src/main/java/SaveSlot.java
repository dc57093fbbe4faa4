/*
 * Holds the look of one character: colour and style indexes chosen while unbuilt, and five Hero
 * layers that createSprites builds from them. Until createSprites sets ready, setPose, tick and
 * draw do nothing. release drops the layers and clears ready, and reset restores the default
 * choices and then releases. Only the body layer receives poses and updates, and draw shows every
 * layer with the body's frame.
 */
import javax.microedition.lcdui.Graphics;

public final class SaveSlot
  implements Drawable
{
  public int bodyColor, topColor, bottomColor, hairColor, extraColor, hairStyle, extraStyle;
  public int topShape, bottomShape;
  /**
   * ready is true only between createSprites and release, and it guards every use of the Hero
   * layers.
   */
  public boolean locked, compact, ready;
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

  public final void createSprites(Game game)
  {
    // The body of the first ready slot in game.prefs.slots is reused with new frames. With no slot
    // ready, or a null body there, a fresh Hero is built.
    int dressIndex = -1;
    for(int i = 0; i < game.prefs.slots.length; i++){
		if(game.prefs.slots[i].ready){
			dressIndex = i;
			break;
		}
	}

    if(dressIndex < 0){
		this.body = new Hero(138, 144, game.getFrame(68 + this.bodyColor));
	}else if(game.prefs.slots[dressIndex].body == null){
		this.body = new Hero(138, 144, game.getFrame(68 + this.bodyColor));
	}else{
		this.body = game.prefs.slots[dressIndex].body.withFrames(Game.loadImage(138, game.getFrame(68 + this.bodyColor)));
	}

    // Non-compact slots use the shape index plus 4: topShape 1 gives sprites 147 and 153, while
    // compact gives 143 and 149.
    this.handSprite = new Hero(142 + (!this.compact ?  this.topShape + 4 : this.topShape), 148 + (!this.compact ?  this.topShape + 4 : this.topShape), game.getFrame(40 + this.topColor));
    this.footSprite = new Hero(150 + (!this.compact ?  this.bottomShape + 4 : this.bottomShape), 156 + (!this.compact ?  this.bottomShape + 4 : this.bottomShape), game.getFrame(48 + this.bottomColor));

    // Styles 0 and 1 share sprites and differ only in frame base; any style above 4 takes the last
    // branch.
    if(this.hairStyle == 0){
		this.hatSprite = new Hero(139, 145, game.getFrame(0 + this.hairColor));
	}else if(this.hairStyle == 1){
		this.hatSprite = new Hero(139, 145, game.getFrame(108 + this.hairColor));
	}else if(this.hairStyle == 2){
		this.hatSprite = new Hero(140, 146, game.getFrame(8 + this.hairColor));
	}else if(this.hairStyle == 3){
		this.hatSprite = new Hero(141, 147, game.getFrame(16 + this.hairColor));
	}else if(this.hairStyle == 4){
		this.hatSprite = new Hero(140, 146, game.getFrame(24 + this.hairColor));
	}else{
		this.hatSprite = new Hero(140, 146, game.getFrame(32 + this.hairColor));
	}

    // extraStyle 2 and 3 apply only when compact. Any other combination leaves shoeSprite
    // unchanged, which is null after release.
    if(this.extraStyle == 0){
		this.shoeSprite = new Hero(158, 164, game.getFrame(56 + this.extraColor));
	}else if( !this.compact && this.extraStyle == 1){
		this.shoeSprite = new Hero(160, 165, game.getFrame(60 + this.extraColor));
	}else if(this.compact && this.extraStyle == 1){
		this.shoeSprite = new Hero(159, 166, game.getFrame(64 + this.extraColor));
	}else if(this.compact && this.extraStyle == 2){
		this.shoeSprite = new Hero(159, 166, game.getFrame(116 + this.extraColor));
	}else if(this.compact && this.extraStyle == 3){
		this.shoeSprite = new Hero(159, 166, game.getFrame(101 + this.extraColor));
	}

    // the first body built defines the shared body size
    if(game.bodyHeight == 0)
    {
      game.bodyHeight = this.body.height;
      game.bodyWidth = this.body.width;
    }

    this.body.duration = 200;
    this.handSprite.duration = 200;
    this.footSprite.duration = 200;
    this.hatSprite.duration = 200;
    this.shoeSprite.duration = 200;
	this.ready = true;
  }

  /**
   * Does nothing when unbuilt, so a second call changes nothing. System.gc asks the VM to collect
   * the dropped layers.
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
   * hairStyle defaults to 2. release runs last, so the slot always ends unbuilt.
   */
  public final void reset()
  {
	this.motion = new Motion();
	this.bodyColor = 0;
	this.topColor = 0;
	this.bottomColor = 0;
	this.hairColor = 0;
	this.extraColor = 0;
	this.hairStyle = 2;
	this.extraStyle = 0;
	this.topShape = 0;
	this.bottomShape = 0;
	this.locked = false;
	this.compact = false;
	this.label = "";
    this.release();
  }

  /**
   * Only the body gets the pose; the other layers follow it in draw.
   */
  public final void setPose(int p, int f)
  {
    if(this.ready){
		this.body.animState = 2;
		this.body.setPose(p);
		this.body.loopCount = f;
	}
  }

  public final void tick(long dt)
  {
    if(this.ready){
		// motion is stepped only while built.
		this.motion.step();
		this.body.update(dt);
    }
  }

  public final void draw(Graphics g, int x, int y, int anchor)
  {
	if(this.ready){
		// Hat and shoe layers use the body pose minus 8 from pose 10 up, so pose 12 becomes 4 and
		// pose 9 stays 9. Hand and foot take the body pose unchanged.
		int adjAnim = this.body.pose >= 10 ? this.body.pose - 8 : this.body.pose;
		this.body.draw(g, x, y, this.body.frame, this.body.pose, anchor);
		this.hatSprite.draw(g, x, y, this.body.frame, adjAnim, anchor);
		this.shoeSprite.draw(g, x, y, this.body.frame, adjAnim, anchor);
		this.handSprite.draw(g, x, y, this.body.frame, this.body.pose, anchor);
		this.footSprite.draw(g, x, y, this.body.frame, this.body.pose, anchor);
    }
  }
}
