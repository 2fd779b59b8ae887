/*
 * Runs a key-sequence check over several stages, set up from the actor's state values. onStateSet
 * reads the loop and hint switches, the stage count, the completion message and one triplet per
 * stage, and creates the effects. linkTo builds the first expected sequence once, handleKey
 * matches each key and moves to later stages, and paint shows either the stage hint text or the
 * stage effect. On completion paint shows a message or a final effect, then calls reset, which
 * drops the effects. The static instance and firstVisit are shared by every instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CheatCodeScreen extends Actor
{
  public int[] expected;
  public int matchPos;
  public Effect2[] effects;
  public static int blinkTimer = 0;
  public static int blinkColor = 3143407;

  public int stage = 0;
  public byte stageEffectCount;
  public short stageCount;
  public boolean showHint;
  public boolean complete;
  public boolean loop;
  public short messageIndex;
  public int pauseTicks;
  public short[] sequenceData;
  public static CheatCodeScreen instance = new CheatCodeScreen();

  public static boolean firstVisit = false;

  /**
   * Fills the first empty slot and returns its index, or -1 when every slot is taken.
   */
  public final int addEffect(short animId, short spriteId, int posX, int posY, int posZ, int z, boolean removeTile, byte state, int freq) {
    for (int i = 0; i < this.effects.length; i++) {
      if (this.effects[i] == null) {
        this.effects[i] = new Effect2(animId, spriteId, posX, posY, posZ, z, removeTile, state, freq);

        return i;
      }
    }

    return -1;
  }

  public final void onStateSet() {
    this.loop = (this.state[16] == 1);
    this.showHint = (this.state[15] == 1);
    this.stageCount = this.state[17];
    // One slot per stage plus one for the final effect added after the loop.
    this.effects = new Effect2[this.stageCount + 1];

    this.messageIndex = this.state[18];
    this.sequenceData = new short[3 * this.stageCount];

    // three values per stage: hint message, key sequence message, effect sprite
    for (int i = 0; i < this.stageCount; i++)
    {
      this.sequenceData[(0 + 3 * i)] = this.state[(19 + 3 * i)];
      this.sequenceData[(1 + 3 * i)] = this.state[(20 + 3 * i)];
      this.sequenceData[(2 + 3 * i)] = this.state[(21 + 3 * i)];

      // A stage whose sprite value is 0 or less gets no effect, so each later effect takes the
      // next free slot rather than its stage's slot.
      if (this.sequenceData[(2 + 3 * i)] > 0)
      {
        addEffect(Game.effectSheet, this.sequenceData[(2 + 3 * i)], 0, 0, 0, 0, false, (byte)-1, 100);

        // stageEffectCount ends up as the slot of the final effect, which paint shows on completion.
        this.stageEffectCount = (byte)(this.stageEffectCount + 1);
      }

    }

    // The final effect (sprite 75) takes the next free slot after the stage effects.
    addEffect(Game.effectSheet, (short)75, 120, 160, 0, 0, false, (byte)1, 100);
  }

  public final void onStateUpdate()
  {
  }

  public final boolean isBlocked()
  {
    return false;
  }

  public final boolean isActive()
  {
    return false;
  }

  public final byte[][] getBlockData()
  {
    return null;
  }

  /**
   * Status 8192 is the bit that Projectile's target loops skip. Clearing firstVisit lets the next
   * linkTo rebuild the expected sequence.
   */
  public final void reset()
  {
    firstVisit = false;

    setStatus(8192);
    clearStatus(8);
    clearEffects();
  }

  /**
   * Nulls the slots from the last one down to slot 1, then drops the array, so onStateSet has to
   * run again before paint uses effects.
   */
  public final void clearEffects()
  {
    int i = this.effects.length;
    while (--i > 0) {
      clearEffect(i);
    }
    this.effects = null;
  }

  public final void clearEffect(int i) {
    if (this.effects[i] != null)
      this.effects[i] = null;
  }

  /**
   * Rebinds the static instance; the cast throws ClassCastException for any other Actor.
   */
  public final void linkTo(Actor linkedActor)
  {
    instance = (CheatCodeScreen)linkedActor;

    if (!firstVisit) {
      firstVisit = true;
      loadExpected();
    }
  }

  /**
   * Returns false only on a mismatch while loop is set, and true otherwise, including after
   * completion. A mismatch leaves matchPos where it was.
   */
  public final boolean handleKey(int key) {
    if (this.complete)
      return true;
    // 5 counts as the key code of '5'
    if (key == 5) {
      key = Canvas.KEY_NUM5;
    }

    // Without the hint, pauseTicks counts keys, and every sixth key sends matchPos back to 0
    // before it is compared, so that key is checked against expected[0].
    if (!this.showHint) {
      this.pauseTicks += 1;
      if (this.pauseTicks >= 6) {
        this.pauseTicks = 0;
        this.matchPos = 0;
      }
    }

    // Digit keys arrive as Canvas codes equal to their character codes, so they compare directly
    // with the characters of the text.
    if (key == this.expected[this.matchPos])
    {
      this.matchPos += 1;
      if (this.matchPos == this.expected.length) {
        this.matchPos = 0;
        // Finishing a sequence loads the next stage's sequence, or sets complete after the last
        // stage.
        this.stage += 1;
        if (this.stage >= this.stageCount)
          this.complete = true;
        else
          loadExpected();
      }
    }
    else if (this.loop) {
      return false;
    }

    return true;
  }

  public final void paint(Graphics g) {
    if (this.showHint)
    {
      // The hint band sits at the top (y 15) when Game.state is 17, else at y 230.
      int y = Game.state == 17 ? 15 : 230;
      StringBuffer buffer;
      // Toggles the text colour once every seven paints: the timer runs 0 to 5 and resets on the
      // seventh paint.
      if (blinkTimer++ > 5) {
        blinkTimer = 0;
        blinkColor = blinkColor == 3143407 ? -1 : 3143407;
      }

      Collision.fillRect(g, 0, y, 240, TextDraw.textHeight + 10, -1409286144);
      buffer = new StringBuffer();

      if (this.complete) {
        // Here pauseTicks counts paints. Starting from 0, the completion message shows for 10
        // paints and the 11th paint resets.
        if (++this.pauseTicks > 10) {
          reset();
        } else {
          buffer.append(Game.messages[this.messageIndex]);
          TextDraw.drawAnchoredString(g, buffer.toString(), 120, y + 5, Graphics.TOP | Graphics.HCENTER, blinkColor);
        }
      }
      else {
        buffer.append(Game.messages[this.sequenceData[(0 + 3 * this.stage)]]);
        TextDraw.drawAnchoredString(g, buffer.toString(), 120, y + 5, Graphics.TOP | Graphics.HCENTER, blinkColor);
      }
    }
    else if (this.complete)
    {
      // Without the hint, completion plays the effect in slot stageEffectCount at (120, 160) until
      // it reports finished. An empty slot resets at once.
      if (this.effects[this.stageEffectCount] != null) {
        this.effects[this.stageEffectCount].render(g, 120, 160, 100);
        if (this.effects[this.stageEffectCount].isFinished()) {
          reset();
        }
      } else {
        reset();
      }
    }
    else {
      // While a stage is open, the effect in that stage's slot plays at (120, 90).
      if (this.effects[this.stage] != null)
        this.effects[this.stage].render(g, 120, 90, 100);
    }
  }

  public final void loadExpected() {
    this.expected = buildSequence();
  }

  // 'a' and 'b' in the sequence text stand for key codes 6 and 7
  public final int[] buildSequence() {
    int[] sequence = null;
    int length = Game.messages[this.sequenceData[(1 + 3 * this.stage)]].length();

    sequence = new int[length];

    // Example: the text "1a5" gives {49, 6, 53}.
    for (int i = 0; i < length; i++)
    {
      sequence[i] = Game.messages[this.sequenceData[(1 + 3 * this.stage)]].charAt(i);

      if (sequence[i] == 97) {
        sequence[i] = 6;
      }

      if (sequence[i] == 98) {
        sequence[i] = 7;
      }
    }

    return sequence;
  }
}
