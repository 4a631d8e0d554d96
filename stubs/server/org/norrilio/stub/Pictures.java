// Stand-in for the asset server (for tests and local runs): placeholder pictures. Solid-colour
// JPEG/PNG images and icons made with javax.imageio, thumbnails, and the flat icon zip.
package org.norrilio.stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Pictures {
	private Pictures() {
	}

	/** A w x h picture of one colour (0xRRGGBB) as "png" or "jpeg" bytes. */
	static byte[] solid(int w, int h, int rgb, String format) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
		return encode(img, format);
	}

	/** The icon of a kbpuuid: a size x size PNG in a colour picked from the id. */
	static byte[] icon(int id, int size) {
		return solid(size, size, (int) ((id * 2654435761L) & 0x7F7F7F) | 0x404040, "png");
	}

	/** A flat zip holding <id>.png for every id (STORED, so each entry's size is in its local header). */
	static byte[] iconZip(Collection<Integer> ids, int size) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (int id : ids) {
				byte[] png = icon(id, size);
				ZipEntry entry = new ZipEntry(id + ".png");
				CRC32 crc = new CRC32();
				crc.update(png);
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(png.length);
				entry.setCompressedSize(png.length);
				entry.setCrc(crc.getValue());
				zip.putNextEntry(entry);
				zip.write(png);
				zip.closeEntry();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** {width, height} of encoded image bytes, or null when ImageIO cannot read them. */
	static int[] size(byte[] data) {
		BufferedImage img = read(data);
		return img == null ? null : new int[] { img.getWidth(), img.getHeight() };
	}

	/**
	 * The picture scaled (nearest neighbour) to fit max x max, in the same format for JPEG and as PNG
	 * otherwise; {bytes, mime}. Pictures already small enough, or unreadable, come back unchanged.
	 */
	static Object[] thumbnail(byte[] data, String mime, int max) {
		BufferedImage img = read(data);
		if (img == null || (img.getWidth() <= max && img.getHeight() <= max)) return new Object[] { data, mime };
		double scale = Math.min((double) max / img.getWidth(), (double) max / img.getHeight());
		int w = Math.max(1, (int) (img.getWidth() * scale)), h = Math.max(1, (int) (img.getHeight() * scale));
		BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) small.setRGB(x, y, img.getRGB((int) (x / scale), (int) (y / scale)));
		}
		boolean jpeg = "image/jpeg".equals(mime);
		return new Object[] { encode(small, jpeg ? "jpeg" : "png"), jpeg ? "image/jpeg" : "image/png" };
	}

	private static BufferedImage read(byte[] data) {
		try {
			return ImageIO.read(new ByteArrayInputStream(data));
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	private static byte[] encode(BufferedImage img, String format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if (!ImageIO.write(img, format, out)) throw new IOException("no ImageIO writer for " + format);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
