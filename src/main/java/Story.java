/**
 * Creates a story entry and registers it with GameCanvas as a listener. Type 0 binds a
 * CommandHandler to the matching script bank. Type 1 with subtype 0 copies five values.
 */
final class Story {
	int state;
	int flags;
	int[] data;
	CommandHandler script;

	public static Story create(int type, int[] srcData) {
		Story obj = new Story();
		obj.state = type;
		switch (obj.state) {
		case 0: // Block
			obj.data = new int[2];
			obj.data[0] = srcData[0]; // index;
			obj.data[1] = srcData[1]; // param;
			obj.script = new CommandHandler();
			int index = -1;
			for (int k = 0; k < GameCanvas.scriptIds.length; k++) {
				if (GameCanvas.scriptIds[k] == obj.data[0]) {
					obj.script.type = obj.data[0];
					index = k;
					break;
				}
			}
			// If the id is not in scriptIds, script stays null, but the Story is still registered.
			if (index < 0) {
				obj.script = null;
				break;
			}
			obj.script.kind = obj.data[1];
			obj.script.currentTick = -1;
			obj.script.waiting = false;
			byte[][] codes = GameCanvas.scriptData[index];
			obj.script.offsets = new int[codes.length];
			for (int i = 0; i < codes.length; i++) {
				// Each code array ends with a little-endian 16-bit offset. The bytes 0x10, 0x02
				// give 0x10 + (0x02 << 8) = 528.
				obj.script.offsets[i] = (0xff & codes[i][codes[i].length - 2]) + ((codes[i][codes[i].length - 1] & 0xff) << 8);
			}
			obj.script.bank = index;
			obj.script.currentTick = 0;
			obj.script.counter = 0;
			break;
		case 1:
			switch (srcData[1]) {
			case 0:
				obj.data = new int[5];
				System.arraycopy(srcData, 0, obj.data, 0, 5);
			default:
				GameCanvas.addListener(obj);
				return obj;
			}
		}
		GameCanvas.addListener(obj);
		return obj;
	}

	public final void finish() {
		flags |= 0x8000;
		GameCanvas.storyFinished = true;
	}

	public final void release() {
		if (script != null) {
			script.reset();
			script = null;
		}
	}
}
