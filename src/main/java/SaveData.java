import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** The saved game: one record per object 0-28, {id, state, mode, direction}, as runonce.bin holds them. */
public final class SaveData {

    public static RecordStore store;

    /** The rows in the open store. */
    public static final byte[][] loadRecords() throws RecordStoreException {
        // The store must already be open; this method does not open it.
        final byte[][] rows = new byte[store.getNumRecords()][];
        for (int i = 0; i < rows.length; i++) {
            // Record IDs start at 1, so row i is record i + 1. This holds because save always
            // rebuilds the store from nothing.
            rows[i] = store.getRecord(i + 1);
        }
        return rows;
    }

    /** The game's current rows; while the map is open, the scene row is the scene it was opened from. */
    public static final byte[][] collect() {
        final byte[][] rows = new byte[29][];
        for (int i = 0; i < 29; i++) {
            SceneData object = GameScreen.sprites[i];
            // Rows 0-2 are the player, the screen state and the cursor rather than sprites 0-2.
            if (i == 0) {
                object = GameScreen.playerSprite;
            } else if (i == 1) {
                object = GameScreen.screenState;
            } else if (i == 2) {
                object = GameScreen.cursorSprite;
            }
            // Each value is cast to byte, so anything above 127 is stored as a negative number.
            rows[i] = new byte[] {(byte) i, (byte) object.state, (byte) object.mode, (byte) object.direction};
        }
        if (GameScreen.screenState.state == 7) {
            rows[1][1] = (byte) GameScreen.savedScreen;
        }
        return rows;
    }

    /** Writes the rows to the store, in place of an earlier save. */
    public static final void save(final byte[][] rows) {
        try {
            // Deleting first makes the new rows take IDs 1 to 29 again, in row order.
            RecordStore.deleteRecordStore(GameScreen.rmsName);
        } catch (RecordStoreException e) {
            // no earlier save
        }
        try {
            store = RecordStore.openRecordStore(GameScreen.rmsName, true);
            for (int i = 0; i < rows.length; i++) {
                store.addRecord(rows[i], 0, rows[i].length);
            }
            // The store is left closed, so it must be opened again before loadRecords.
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
