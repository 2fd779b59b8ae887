/**
 * Actor that becomes Game.selectedUnit when the player's position (state[8], state[9]) lies inside
 * its animation box, or on the next updateState after forceSelect. Selecting it releases the
 * previous unit and looks up Game.selectedTarget from state[1]. updateState returns true only on
 * the tick this unit takes over.
 */
public final class SelectedUnit extends Actor
{
  private boolean forced;

  public final void onStateSet()
  {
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
    return new byte[][] { ignoredTypeIds, new byte[0] };
  }

  public final boolean updateState()
  {
    if (Game.selectedUnit != this)
    {
      PlayerCharacter player = Game.player;
      short[] selectionBox = getAnimBox();

      // A forced selection is used once: forced is cleared as soon as this unit is chosen.
      if (forced || (Collision.inBounds(player.state[8], player.state[9], selectionBox)))
      {
        // release the previously selected unit
        if ((Game.selectedUnit != null) && (Game.selectedUnit != this))
        {
          Game.selectedUnit.trackIndex = -1;
          Game.selectedUnit.setStatus(8192);
          Game.selectedUnit.clearStatus(8);
          Game.selectedUnit.clearStatus(16);
        }

        Game.selectedTarget = Game.findActor(this.state[1]);

        Game.selectedUnit = this;
        forced = false;

        return true;
      }
    }

    return false;
  }

  public final void forceSelect() {
    this.forced = true;
  }
}
