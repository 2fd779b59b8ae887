import java.util.Vector;

/**
 * An inventory item, kept in Hashtables under its uid. data is the saved record: 0 kind (0
 * equipment from DataTables.equipData, 1 consumable from itemData), 1 type id (the table row), 2
 * count, 3 uid, 4 the row's param (the body part put on the player when worn, a chest's pool
 * level), 6 worn, 7 special (set by setSpecial, drawn highlighted). bonuses holds an equipment's
 * own stat bonuses and is saved with it.
 */
public final class Actor2 {
   public short[] data;
   public short[] bonuses;

   /**
    * The count starts at 0 and the uid at the type id; the bag and the equipment list raise both
    * as they store the item.
    */
   public static final Actor2 create(short kind, short typeId) {
      Actor2 item = new Actor2();
      // Slots 2 (count) and 3 (uid) start at 0 and the type id. Slots 4 to 7 start at 0, and slot
      // 4 is filled from the row next.
      item.data = new short[]{kind, typeId, 0, typeId, 0, 0, 0, 0};
      // Column 4 of the row is the param, so a chest (item 8) carries its pool level 1 from the
      // start.
      item.data[4] = item.getRow()[4];
      if (kind == 0) {
         // bonuses is still null here, so getStats copies columns 5..16 of the row. Later calls
         // return this array itself, so changes made to it stay with this one item.
         item.bonuses = item.getStats();
      }

      return item;
   }

   /**
    * Chest and lottery candidates: every equipment on sale (price above 0) whose required level
    * is at most 5 times the pool level.
    */
   public static final Actor2[] createPool(byte level) {
      Vector pool = new Vector();

      for(short id = 0; id < DataTables.equipData.length; ++id) {
         short[] row = DataTables.equipData[id];
         // A price above 0 leaves out the price-0 title rows (75, 79, 80). Pool level 1 admits
         // required levels up to 5, so row 5 (level 3) is in; pool level 0 admits only level-0
         // rows.
         if (row != null && row[1] > 0 && row[2] <= level * 5) {
            pool.addElement(create((short)0, id));
         }
      }

      Actor2[] items = new Actor2[pool.size()];
      pool.copyInto(items);
      return items;
   }

   public static final boolean sameKind(Actor2 a, Actor2 b) {
      // Only the table and the row are compared; count, uid and bonuses may differ.
      return a.data[0] == b.data[0] && a.data[1] == b.data[1];
   }

   private short[] getRow() {
      // Any kind other than 0 reads itemData.
      return (this.data[0] == 0 ? DataTables.equipData : DataTables.itemData)[this.data[1]];
   }

   public final short getUid() {
      return this.data[3];
   }

   public final short getTypeId() {
      return this.data[1];
   }

   public final short getKind() {
      return this.data[0];
   }

   /**
    * Equipment: the body slot 0-4. Consumables: 0 normal, 1 pet food, 2 chest, 3 pet egg.
    */
   public final short getCategory() {
      return this.getRow()[3];
   }

   /**
    * A raw table column; column 2 is the required level.
    */
   public final short getAttribute(int column) {
      return this.getRow()[column];
   }

   public final short getIcon() {
      return this.getRow()[0];
   }

   public final int getPrice() {
      return this.getRow()[1];
   }

   public final String getName() {
      return (this.data[0] == 0 ? DataTables.equipText : DataTables.itemText)[this.data[1]][0];
   }

   /**
    * The description; lines are split by '&', and the short form is its first line.
    */
   public final String describe(boolean full) {
      String text = (this.data[0] == 0 ? DataTables.equipText : DataTables.itemText)[this.data[1]][1];
      int end = text.indexOf('&');
      // Text without '&' comes back whole in both forms.
      return full || end < 0 ? text : text.substring(0, end);
   }

   public final String getParam() {
      return String.valueOf(this.data[4]);
   }

   /**
    * Marks an item drawn from a chest with the chest's level.
    */
   public final void setSpecial(int value) {
      this.data[7] = (short)value;
   }

   /**
    * 12 values in PlayerCharacter.statValues order: bonuses for equipment, effects for
    * consumables.
    */
   public final short[] getStats() {
      if (this.bonuses != null) {
         return this.bonuses;
      }

      short[] values = new short[12];
      // Columns 5..16 of the row. Consumables get a new array on every call, so writing to it
      // changes nothing stored.
      System.arraycopy(this.getRow(), 5, values, 0, 12);
      return values;
   }
}
