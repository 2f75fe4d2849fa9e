/** A short text label floating over a sprite; it rises (if asked) and expires by itself. */
final class Widget2 {

	private static final int LIFE = 20; // frames shown

	private GameSprite owner;
	private BitmapFont font;
	private String text;
	private boolean rising;
	private int lift; // px above the owner's anchor
	private int style;
	private int age;

	static Widget2 create(GameSprite owner, boolean rising, String text, int lift, int style) {
		Widget2 w = create(owner, GameCanvas.fonts[1], rising, text, lift);
		w.style = style;
		return w;
	}

	static Widget2 create(GameSprite owner, BitmapFont font, boolean rising, String text, int lift) {
		Widget2 w = new Widget2();
		w.owner = owner;
		w.font = font;
		w.rising = rising;
		w.text = text;
		w.lift = lift;
		return w;
	}

	/** Per-frame tick. */
	void update() {
		// age stops at LIFE, so it never overflows; draw hides the label from then on.
		if (age < LIFE)
			age++;
	}

	/** Draws the label above the owner's head while it lasts. */
	void draw() {
		if (age >= LIFE || text == null)
			return;
		int old = font.getStyle();
		font.setStyle(style);
		font.drawString(GameCanvas.graphics, text, owner.screenX,
				owner.screenY + (owner.hitFrames[1] - lift - (rising ? age : 0)), 1 | 32);
		font.setStyle(old);
	}
}
