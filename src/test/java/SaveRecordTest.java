import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
 * The save record's layout, packed and unpacked by GameScreen through BaseCanvas; no phone is
 * started, so only the buffer is written.
 */
public class SaveRecordTest {
   @Test
   public void progressIsPackedBigEndianAtItsOffsets() {
      // Slot 5's entry starts at 12 + 6 * 5 = 42: stars 2, open mark 1 from unlockSlot(4), then
      // 70000 big-endian as 0, 1, 17, 112, since 70000 = 65536 + 17 * 256 + 112.
      GameScreen.setSlot(5, (byte)2, 70000);
      GameScreen.unlockSlot(4);
      GameData.setCoins(-2);
      GameScreen.saveProgress(true);
      byte[] record = GameScreen.saveBuffer;
      assertEquals(-1, BaseCanvas.readInt(record, 0));
      // Offset 8 holds the coins with their sign kept; byte 13 is slot 0's open mark.
      assertEquals(-2, BaseCanvas.readInt(record, 8));
      assertEquals(1, record[13]);
      assertEquals(2, record[42]);
      assertEquals(1, record[43]);
      assertEquals(0, record[44]);
      assertEquals(1, record[45]);
      assertEquals(17, record[46]);
      assertEquals(112, record[47]);
   }

   @Test
   public void unpackingKeepsOnlyMarkedSlotsOpenAndTheFirstAlways() {
      // A zeroed record of 12 + 6 * 80 bytes, with mark 1 for slot 7 and mark 2 for slot 8: only a
      // mark of 1 opens a slot, and slot 0 opens regardless.
      byte[] record = new byte[492];
      BaseCanvas.writeByte(record, 12 + 6 * 7 + 1, 1);
      BaseCanvas.writeByte(record, 12 + 6 * 8 + 1, 2);
      System.arraycopy(record, 0, GameScreen.saveBuffer, 0, 492);
      GameScreen.loadState();
      assertFalse(GameScreen.isSlotLocked(0));
      assertFalse(GameScreen.isSlotLocked(7));
      assertTrue(GameScreen.isSlotLocked(8));
      assertTrue(GameScreen.isSlotLocked(1));
   }
}
