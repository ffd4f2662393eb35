/*
 * Writes placeholder resources into the folder named by the first argument: three flat-colour logo
 * PNGs, then whatever MenuData and MatchData write once out is set. Each image is built in memory
 * as an 8-bit paletted PNG, with chunk framing each of its IHDR, PLTE, IDAT and IEND parts.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the resources that the game loads into the build's classes folder, before packaging.
 * The art is placeholder art: flat-colour images of the sizes the code reads.
 */
public class ResourceGenerator {

    /**
     * Set by main and used by write to resolve every name, so it must be set before any write.
     */
    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        out.mkdirs();
        // The intro's three logos.
        write("/ea.png", png(96, 48, 0x000000));
        write("/fifa.png", png(96, 48, 0x000040));
        write("/globes.png", png(96, 48, 0x004000));
        MenuData.write();
        MatchData.write();
    }

    static void write(String name, byte[] data) throws IOException {
        // Dropping the leading slash turns "/ea.png" into ea.png directly inside out.
        FileOutputStream stream = new FileOutputStream(new File(out, name.substring(1)));
        stream.write(data);
        stream.close();
    }

    /** A flat image of one colour. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        // A new byte array is all zeros, so every pixel takes palette index 0, the single colour.
        return png(width, height, new int[] { rgb }, new byte[width * height]);
    }

    /** An 8-bit paletted PNG: palette holds RGB colours, pixels one palette index a pixel. */
    static byte[] png(int width, int height, int[] palette, byte[] pixels) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        // Bit depth 8, colour type 3 (paletted), then default compression, no filter and no
        // interlace.
        h.write(new byte[] { 8, 3, 0, 0, 0 });
        chunk(data, "IHDR", header.toByteArray());
        byte[] plte = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            // Colours are 0xRRGGBB and the byte casts keep the low eight bits of each shift:
            // 0x004000 gives 0x00, 0x40, 0x00.
            plte[i * 3] = (byte) (palette[i] >> 16);
            plte[i * 3 + 1] = (byte) (palette[i] >> 8);
            plte[i * 3 + 2] = (byte) palette[i];
        }
        chunk(data, "PLTE", plte);
        // Each row gets one leading filter byte, left 0 (none), so 96 by 48 gives 97 × 48 = 4656
        // bytes.
        byte[] raw = new byte[(width + 1) * height];
        for (int y = 0; y < height; y++) {
            System.arraycopy(pixels, y * width, raw, y * (width + 1) + 1, width);
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Drains the compressed output in 4096-byte pieces until the deflater reports it is
        // finished.
        while (!deflater.finished()) {
            packed.write(buffer, 0, deflater.deflate(buffer));
        }
        chunk(data, "IDAT", packed.toByteArray());
        chunk(data, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream data, String type, byte[] body) throws IOException {
        data.writeInt(body.length);
        byte[] typeBytes = type.getBytes("US-ASCII");
        data.write(typeBytes);
        data.write(body);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(body);
        // The CRC covers the type and body but not the length; the cast keeps its low 32 bits.
        data.writeInt((int) crc.getValue());
    }
}
