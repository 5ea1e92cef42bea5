import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The frames of one .crd file, shared by every actor that uses the file and never changed after
 * parsing. Big-endian layout: u8 count of shared attack-box sizes, then that many (u8 width, u8
 * height); u8 frame count, then per frame u16 srcX, u16 srcY (top-left corner in the sheet), s8 x,
 * s8 y, u8 width, u8 height (drawn rectangle from the actor's origin), s8 x, s8 y, u8 width, u8
 * height (body box), u8 flags (1 attack, 2 combo window), s8 x, s8 y, u8 width, u8 height (attack
 * rectangle), u8 n and n × (u8 size id, 1-based and 0 for none, s8 x, s8 y) listed attack boxes used
 * instead of the rectangle; u8 action count, then per action and direction 1 to 4 a u8 length and
 * that many u8 frame numbers, one per tick. An empty sequence borrows the idle one of the same
 * direction; null data gives one empty frame.
 */
final class Animation {
    int[] srcX, srcY, frameWidth, frameHeight, bodyWidth, bodyHeight, attackWidth, attackHeight,
        attackBoxCount, attackBoxWidths, attackBoxHeights;
    byte[] frameOffsetX, frameOffsetY, bodyOffsetX, bodyOffsetY, attackOffsetX, attackOffsetY;
    boolean[] hasAttack, comboFlags;
    int[][] attackBoxIds;
    byte[][] attackBoxX, attackBoxY;
    /** Frame numbers per action and direction - 1; at least 14 actions, none empty. */
    byte[][][] sequences;

    Animation(byte[] data) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data == null ? new byte[3] : data));
        try {
            int n = in.readUnsignedByte();
            attackBoxWidths = new int[n];
            attackBoxHeights = new int[n];
            for (int i = 0; i < n; i++) {
                attackBoxWidths[i] = in.readUnsignedByte();
                attackBoxHeights[i] = in.readUnsignedByte();
            }
            int count = in.readUnsignedByte();
            n = Math.max(count, 1);
            srcX = new int[n];
            srcY = new int[n];
            frameOffsetX = new byte[n];
            frameOffsetY = new byte[n];
            frameWidth = new int[n];
            frameHeight = new int[n];
            bodyOffsetX = new byte[n];
            bodyOffsetY = new byte[n];
            bodyWidth = new int[n];
            bodyHeight = new int[n];
            hasAttack = new boolean[n];
            comboFlags = new boolean[n];
            attackOffsetX = new byte[n];
            attackOffsetY = new byte[n];
            attackWidth = new int[n];
            attackHeight = new int[n];
            attackBoxCount = new int[n];
            attackBoxIds = new int[n][];
            attackBoxX = new byte[n][];
            attackBoxY = new byte[n][];
            for (int f = 0; f < count; f++) {
                srcX[f] = in.readUnsignedShort();
                srcY[f] = in.readUnsignedShort();
                frameOffsetX[f] = in.readByte();
                frameOffsetY[f] = in.readByte();
                frameWidth[f] = in.readUnsignedByte();
                frameHeight[f] = in.readUnsignedByte();
                bodyOffsetX[f] = in.readByte();
                bodyOffsetY[f] = in.readByte();
                bodyWidth[f] = in.readUnsignedByte();
                bodyHeight[f] = in.readUnsignedByte();
                int flags = in.readUnsignedByte();
                hasAttack[f] = (flags & 1) != 0;
                comboFlags[f] = (flags & 2) != 0;
                attackOffsetX[f] = in.readByte();
                attackOffsetY[f] = in.readByte();
                attackWidth[f] = in.readUnsignedByte();
                attackHeight[f] = in.readUnsignedByte();
                int boxes = attackBoxCount[f] = in.readUnsignedByte();
                attackBoxIds[f] = new int[boxes];
                attackBoxX[f] = new byte[boxes];
                attackBoxY[f] = new byte[boxes];
                for (int i = 0; i < boxes; i++) {
                    attackBoxIds[f][i] = in.readUnsignedByte();
                    attackBoxX[f][i] = in.readByte();
                    attackBoxY[f][i] = in.readByte();
                }
            }
            n = in.readUnsignedByte();
            sequences = new byte[Math.max(n, 14)][4][];
            for (int a = 0; a < n; a++) {
                for (int d = 0; d < 4; d++) {
                    byte[] seq = new byte[in.readUnsignedByte()];
                    in.readFully(seq);
                    if (seq.length > 0) {
                        sequences[a][d] = seq;
                    }
                }
            }
        } catch (IOException e) {
            // a short file keeps what was read; the gaps are filled below
        }
        for (int d = 0; d < 4; d++) {
            if (sequences[1][d] == null) {
                sequences[1][d] = new byte[1];
            }
            for (int a = 0; a < sequences.length; a++) {
                if (sequences[a][d] == null) {
                    sequences[a][d] = sequences[1][d];
                }
            }
        }
    }
}
