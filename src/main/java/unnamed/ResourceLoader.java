package unnamed;

import java.io.DataInputStream;

/**
 * Reads the story and record tables. Both formats are big-endian (DataInputStream):
 *   story table  /story_data/s{id}.bin: u16 rows, u16 cols (8), rows*cols s16, row-major.
 *                Row: [0] opcode, [1..5] arguments, [6] rows in the group (first row), [7] state
 *                (0 in the file).
 *   record file  /s_date/script{mapId}.bin, /m_s_date/m_script{mapId}.bin: u16 n (a multiple of
 *                11), then n s16: 11-short actor records.
 * Every call returns a fresh array (callers write into it); a missing or unreadable resource
 * gives null and is printed.
 */
public class ResourceLoader {
	/** Null also for a table without rows. */
	public static short[][] loadTable(String path) {
		try {
			// A missing resource gives a null stream; the first read then throws and is caught
			// here.
			DataInputStream in = new DataInputStream(ResourceLoader.class.getResourceAsStream(path));
			int rows = in.readUnsignedShort();
			int cols = in.readUnsignedShort();
			short[][] table = new short[rows][cols];
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < cols; c++) {
					table[r][c] = in.readShort();
				}
			}
			in.close();
			return rows == 0 ? null : table;
		} catch (Exception e) {
			System.out.println("ResourceLoader:err " + path);
			return null;
		}
	}

	public static short[] loadShorts(String path) {
		try {
			DataInputStream in = new DataInputStream(ResourceLoader.class.getResourceAsStream(path));
			// The count is a u16, so at most 65535 shorts.
			short[] data = new short[in.readUnsignedShort()];
			for (int i = 0; i < data.length; i++) {
				data[i] = in.readShort();
			}
			in.close();
			return data;
		} catch (Exception e) {
			System.out.println("ResourceLoader:err " + path);
			return null;
		}
	}
}
