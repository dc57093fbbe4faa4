/**
 * Shared constant tables. Every class implements this interface so that the tables and the nested
 * table holders can be named without a prefix.
 */
interface Drawable {

	/** Panel opening stages: [s][0] percent of the final size at the end of stage s, [s][1] ms. */
	int[][] timings = { { 100, 150 }, { 100, 40 }, { 100, 40 }, { 100, 40 } };

	/** Five nested rounded rectangles of a panel, outer to inner; [4] is the fill. */
	int[] frameColors = { 0x10204A, 0x6B9CE7, 0xFFFFFF, 0x4A84CE, 0x2A5C9E };

	/** Text ids of the six mini-game names, in result slot order. */
	int[] slotIds = { 31, 32, 33, 34, 35, 36 };

	/** Creation screen grids, one per tab: 5 rows of 4 cell codes, -1 for an empty cell. */
	int[][] gridA = { { 45, -1, 46, -1 }, { -1, -1, -1, -1 }, { 49, -1, -1, -1 }, { 0, 1, 2, 3 }, { 4, 5, 6, 7 } };
	int[][] gridB = { { 37, -1, 38, -1 }, { 39, -1, 40, -1 }, { 49, -1, -1, -1 }, { 8, 9, 10, 11 }, { 12, 13, 14, 15 } };
	int[][] gridC = { { 41, -1, 42, -1 }, { 43, -1, 44, -1 }, { 49, -1, -1, -1 }, { 16, 17, 18, 19 }, { 20, 21, 22, 23 } };
	int[][] gridD = { { 47, -1, 36, -1 }, { 24, 25, 26, 27 }, { 28, 29, 30, 31 }, { 48, -1, 36, -1 }, { 32, 33, 34, 35 } };

	/** Swatches of the creation screen; each matches the palette that recolours its layer. */
	int[] bodyColors = { 0xFFDDC0, 0xF2C29B, 0xE0A878, 0xC98A5A, 0xA86E42, 0x8A5530, 0x6B3E20, 0x4A2A14 };
	int[] topColors = { 0xE03030, 0x3060E0, 0x30A040, 0xF0C020, 0x9040C0, 0xF08020, 0x202020, 0xF0F0F0 };
	int[] bottomColors = { 0x203080, 0x404040, 0x806040, 0x2080A0, 0xA02040, 0x40A060, 0xC0C0C0, 0x101010 };
	int[] hairColors = { 0x201008, 0x5A3418, 0x9A6030, 0xE0C060, 0xC04020, 0x808080, 0xF0F0F0, 0x3050C0 };
	int[] hairColorsAlt = { 0x100804, 0x6A4020, 0xB07838, 0xF0D878, 0xE05028, 0xA0A0A0, 0xE040A0, 0x40A040 };
	int[] extraColors = { 0xF0F0F0, 0xE0C020, 0x20C0E0, 0xE02080 };
	int[] extraColorsCompact = { 0x2020A0, 0xA02020, 0x20A020, 0xA0A020 };
	int[] extraColorsWide = { 0x603010, 0x101010, 0xC08040, 0x808080 };

	/** Sine over 256 units per turn, scaled so that 256 is 1.0. */
	int[] sinTable = { 0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104, 109, 115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206, 209, 213, 216, 220, 223, 226, 229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255, 256, 256, 256, 256, 256, 255, 255, 254, 253, 252, 251, 250, 248, 247, 245, 243, 241, 239, 237, 234, 231, 229, 226, 223, 220, 216, 213, 209, 206, 202, 198, 194, 190, 185, 181, 177, 172, 167, 162, 157, 152, 147, 142, 137, 132, 126, 121, 115, 109, 104, 98, 92, 86, 80, 74, 68, 62, 56, 50, 44, 38, 31, 25, 19, 13, 6, 0, -6, -13, -19, -25, -31, -38, -44, -50, -56, -62, -68, -74, -80, -86, -92, -98, -104, -109, -115, -121, -126, -132, -137, -142, -147, -152, -157, -162, -167, -172, -177, -181, -185, -190, -194, -198, -202, -206, -209, -213, -216, -220, -223, -226, -229, -231, -234, -237, -239, -241, -243, -245, -247, -248, -250, -251, -252, -253, -254, -255, -255, -256, -256, -256, -256, -256, -255, -255, -254, -253, -252, -251, -250, -248, -247, -245, -243, -241, -239, -237, -234, -231, -229, -226, -223, -220, -216, -213, -209, -206, -202, -198, -194, -190, -185, -181, -177, -172, -167, -162, -157, -152, -147, -142, -137, -132, -126, -121, -115, -109, -104, -98, -92, -86, -80, -74, -68, -62, -56, -50, -44, -38, -31, -25, -19, -13, -6 };

	/** Tangent of the first 64 of those units, scaled the same way; it rises strictly. */
	int[] tanTable = { 0, 6, 13, 19, 25, 32, 38, 44, 51, 57, 64, 71, 78, 85, 92, 99, 106, 113, 121, 129, 137, 145, 153, 162, 171, 180, 190, 200, 210, 221, 232, 244, 256, 269, 282, 297, 312, 328, 345, 363, 383, 404, 427, 452, 479, 509, 541, 578, 618, 664, 715, 775, 844, 925, 1022, 1140, 1287, 1475, 1726, 2076, 2599, 3471, 5211, 10428 };

	/** PlayScene spawn weights per stage type: pairs of creature type and weight, 1000 in all. */
	int[][] spawnTable = {
		{ 0, 300, 1, 250, 2, 200, 3, 150, 4, 99, 9, 1 },
		{ 1, 300, 2, 250, 5, 200, 6, 150, 4, 99, 9, 1 },
		{ 3, 300, 5, 250, 7, 200, 8, 150, 4, 99, 9, 1 },
		{ 6, 300, 7, 250, 8, 200, 0, 150, 4, 99, 9, 1 } };

	/** PlayScene creature types 0..11: [0] is the enemy template (one of three sizes). */
	int[][] typeTemplate = { { 0 }, { 0 }, { 0 }, { 1 }, { 1 }, { 1 }, { 1 }, { 2 }, { 2 }, { 2 }, { 0 }, { 0 } };

	/** RoundScreen levels 0..4: pieces, pieces to take (shown after the slash), belt speed, kinds. */
	final class Levels {
		static final int[][] table = { { 4, 3, 500, 2 }, { 5, 4, 600, 2 }, { 6, 5, 700, 3 }, { 7, 6, 850, 3 }, { 8, 7, 1000, 4 } };
	}

	/** RoundScreen legend: x, y of each piece kind, y from the top of the centre image. */
	final class Positions {
		static final int[] coords = { 120, 36, 160, 36, 200, 36, 240, 36 };
	}

	/** A place of the world map, with the 1-based ids of the listed places and their icons. */
	final class Places {
		static final int[] ids = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
		static final int[] icons = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
		boolean done;
		boolean discovered;
		int nameId;
		int progress;
	}

	/** Inventory icons: the inventorySprite frame of inventory index 12 + k, -1 for none. */
	final class Items {
		static final int[] icons = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	}

	/** A journal quest: its text id (-1 for none) and whether it is open. */
	final class Quest {
		int textId;
		boolean active;
	}

	/**
	 * A node of a map: position in map pixels, kind (0 place or road, 1 item marker, 2 secret, 3
	 * wardrobe), the item of a marker, and links of {direction key, 0, signed 1-based node}.
	 */
	final class MapNode {
		int x;
		int y;
		int kind;
		int value;
		java.util.Vector links = new java.util.Vector();
	}
}
