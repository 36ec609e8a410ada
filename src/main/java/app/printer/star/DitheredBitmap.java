/*
 * Converts an Android Bitmap into monochrome raster bytes for a Star printer. The constructor
 * copies pixels into a row-major int array, first scaling down to maxWidth when the bitmap is
 * wider. toRaster can dither those pixels in place to pure black and white. It then packs each row
 * eight pixels per byte behind a raster command header and collapses runs of empty rows into
 * blank-row commands. The joined result is cached, so later calls return the same array.
 */
package app.printer.star;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;

public class DitheredBitmap {

	int height;
	int width;
	int pixels[];
	boolean dither;
	byte cachedRaster[];

	/**
	 * Wider bitmaps are scaled to maxWidth keeping the aspect ratio; narrower ones are copied
	 * pixel by pixel unchanged.
	 */
	DitheredBitmap(Bitmap bitmap, boolean dither, int maxWidth) {
		if (bitmap.getWidth() > maxWidth) {
			this.scale(bitmap, maxWidth);
		} else {
			this.height = bitmap.getHeight();
			this.width = bitmap.getWidth();
			this.pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixels[pixelIndex(x, y)] = bitmap.getPixel(x, y);
				}
			}
		}
		this.dither = dither;
		this.cachedRaster = null;
	}

	private void dither(float multiplier) {
		// Serpentine error diffusion: even rows run left to right, odd rows right to left. Each
		// pixel's leftover error goes to its unprocessed neighbours in 7, 5, 3 and 1 sixteenths,
		// mirrored with the direction. Error is accumulated darkness (255 minus luminance); once
		// it reaches 255 the pixel turns black and 255 is subtracted. Example: luminance 100 gives
		// error 155, so the pixel stays white and errPortion 9 sends 63 to the next pixel in the
		// row.
		int[][] error = new int[this.width][this.height];
		for (int y = 0; y < this.height; y++) {
			if (y % 2 == 0) {
				// Left to right
				for (int x = 0; x < this.width; x++) {
					int pixel = this.pixels[pixelIndex(x, y)];
					int luminance = this.luminance(pixel, multiplier);
					error[x][y] += (255 - luminance);

					if (error[x][y] >= 255) {
						error[x][y] -= 255;
						this.pixels[pixelIndex(x, y)] = 0xFF000000;
					} else {
						this.pixels[pixelIndex(x, y)] = 0xFFFFFFFF;
					}

					// Integer division drops up to 15 units of error per pixel.
					int errPortion = error[x][y] / 16;

					// Forward cross
					if (x < width - 1) {
						error[x + 1][y] += errPortion * 7;
					}
					if (y < height - 1) {
						error[x][y + 1] += errPortion * 5;
						if (x > 0) {
							error[x - 1][y + 1] += errPortion * 3;
						}
						if (x < width - 1) {
							error[x + 1][y + 1] += errPortion;
						}
					}
				}
			} else {
				// Right to left
				for (int x = this.width - 1; x >= 0; x--) {
					int pixel = this.pixels[pixelIndex(x, y)];
					int luminance = luminance(pixel, multiplier);
					error[x][y] += (255 - luminance);

					if (error[x][y] >= 255) {
						error[x][y] -= 255;
						this.pixels[pixelIndex(x, y)] = 0xFF000000;
					} else {
						this.pixels[pixelIndex(x, y)] = 0xFFFFFFFF;
					}

					int errPortion = error[x][y] / 16;

					// Forward cross
					if (x > 0) {
						error[x - 1][y] += errPortion * 7;
					}
					if (y < this.height - 1) {
						error[x][y + 1] += errPortion * 5;
						if (x < this.width - 1) {
							error[x + 1][y + 1] += errPortion * 3;
						}
						if (x > 0) {
							error[x - 1][y + 1] += errPortion;
						}
					}
				}
			}
		}
	}

	private int luminance(int pixel, float multiplier) {
		// Channel average scaled by the multiplier and capped at 255; with 1.5, an average of 200
		// gives 300, capped to 255, so bright pixels add no error.
		double lum = Color.red(pixel) + Color.green(pixel) + Color.blue(pixel);
		lum = (float) (lum / 3) * multiplier;
		int res = (int) lum;
		return res > 255 ? 255 : res;
	}

	private int pixelIndex(int x, int y) {
		return (y * this.width) + x;
	}

	private int average(int r, int g, int b) {
		return (r + g + b) / 3;
	}

	public void scale(Bitmap bitmap, int newWidth) {
		int oldWidth = bitmap.getWidth();
		// Height keeps the aspect ratio: 1000x500 scaled to width 576 gives 500*576/1000 = 288.
		// Filtering is off.
		int newHeight = (bitmap.getHeight() * newWidth) / oldWidth;
		bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);

		this.height = bitmap.getHeight();
		this.width = bitmap.getWidth();
		this.pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[pixelIndex(x, y)] = bitmap.getPixel(x, y);
			}
		}

	}

	public byte[] toRaster(boolean trimming) {
		// The first result is cached and returned for later calls, whatever trimming is passed;
		// dithering also overwrites pixels.
		if (this.cachedRaster != null) {
			return this.cachedRaster;
		}

		if (this.dither) {
			this.dither(1.5f);
		}

		// Bytes per row, rounded up: width 100 gives 12 + 1 = 13 bytes, the last padded with four
		// zero bits.
		int universalWidth = width / 8;
		if (width % 8 != 0) {
			universalWidth += 1;
		}

		ArrayList<byte[]> rasters = new ArrayList<byte[]>();
		// Layout: one command byte, two length bytes, then universalWidth data bytes; this array
		// is reused for every row.
		byte[] curLine = new byte[universalWidth + 3];
		int rasterSize = 0;
		int consequtiveBlanks = 0;
		// Each line starts with the 'b' raster command
		curLine[0] = 0x62;
		for (int y = 0; y < height; y++) {
			int x = 0;
			for (int i = 0; i < universalWidth; i++) {
				int val = 0;
				for (int k = 0; k < 8; k++) {
					// Bits fill from the most significant end, so the leftmost pixel of a group
					// lands in bit 7; a pixel is black when its channel average is below 127, and
					// positions past width stay 0.
					val <<= 1;

					if (x < width) {
						int pixel = this.pixels[this.pixelIndex(x, y)];
						int averageRGB = average(Color.red(pixel), Color.green(pixel), Color.blue(pixel));
						if (averageRGB < 127) {
							val |= 0x01;
						}
					}
					x += 1;
				}
				curLine[i + 3] = (byte) val;
			}

			// With trimming, relevant ends as one past the last non-zero byte, or 0 for an
			// all-white row; without trimming it stays universalWidth, so no row counts as blank.
			int relevant = universalWidth;
			while (trimming && relevant != 0) {
				relevant--;

				if (curLine[relevant + 3] != 0) {
					relevant++;
					break;
				}
			}

			if (relevant == 0) {
				consequtiveBlanks += 1;
			} else {
				while (consequtiveBlanks >= 1000) {
					consequtiveBlanks -= 1000;
					rasters.add(new byte[] {});
					rasterSize += 9;
				}
				if (consequtiveBlanks != 0) {

					// Blank-row command with the count as three ASCII digits: 45 rows gives '0',
					// '4', '5'.
					byte[] blank = new byte[] { 0x1B, 0x2A, 0x72, 0x59, (byte) (consequtiveBlanks / 100 + 0x30),
							(byte) (consequtiveBlanks % 100 / 10 + 0x30), (byte) (consequtiveBlanks % 10 + 0x30), 0x0 };

					rasters.add(blank);
					rasterSize += 8;
				}
				consequtiveBlanks = 0;

				// Length stored low byte first: 300 gives 44 then 1.
				curLine[1] = (byte) (relevant % 256);

				curLine[2] = (byte) (relevant / 256);

				// Cloned because curLine is overwritten for the next row.
				rasters.add(curLine.clone());
				rasterSize += (universalWidth + 3);

			}
		}

		// Blank rows left at the bottom are flushed the same way after the loop.
		while (consequtiveBlanks >= 1000) {
			consequtiveBlanks -= 1000;
			rasters.add(new byte[] {});
			rasterSize += 9;
		}
		if (consequtiveBlanks != 0) {

			byte[] blank = new byte[] { 0x1B, 0x2A, 0x72, 0x59, (byte) (consequtiveBlanks / 100 + 0x30),
					(byte) (consequtiveBlanks % 100 / 10 + 0x30), (byte) (consequtiveBlanks % 10 + 0x30), 0x0 };

			rasters.add(blank);
			rasterSize += 8;
		}

		// Buffers are copied in order into one array, which also becomes the cache.
		byte[] raster = this.cachedRaster = new byte[rasterSize];

		int offset = 0;
		for (int i = 0; i < rasters.size(); i++) {
			System.arraycopy(rasters.get(i), 0, raster, offset, rasters.get(i).length);
			offset += rasters.get(i).length;
		}

		return raster;
	}

}
