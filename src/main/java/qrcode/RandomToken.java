/*
 * Makes a random 32-character lowercase hex token once, when the object is built. Sixteen words
 * from SecureRandom go through a Salsa20-style core, which adds the input back at the end, and the
 * first four resulting words are written as hex. After construction the token never changes and is
 * only read through getToken.
 */
package qrcode;

import java.security.SecureRandom;

class RandomToken {
	private String token = null;
	
	public RandomToken() {
		//Salsa method
		int[] salsaInput = new int[16];

		//fill the input block with random words
		SecureRandom random = new SecureRandom();
		for(int i = 0; i < salsaInput.length; i++) {
			salsaInput[i] = random.nextInt();
		}
		// The order is fixed: salsaCore mixes all sixteen words first, then toHex encodes them and
		// cuts the text down.
		this.token = this.toHex(this.salsaCore(salsaInput));
	}

	private String toHex(int[] salsaOutput) {
		StringBuilder salsaHexOutput = new StringBuilder();
		for(int i = 0; i < salsaOutput.length; i++) {
			int n = salsaOutput[i];
			// Each word becomes eight hex digits, highest nibble first. The mask after each shift
			// keeps four bits, so a negative word such as -1 still gives ffffffff.
			salsaHexOutput.append("0123456789abcdef".charAt((n >> 28) & 0xf));
			salsaHexOutput.append("0123456789abcdef".charAt((n >> 24) & 0xf));
			salsaHexOutput.append("0123456789abcdef".charAt((n >> 20) & 0xf));
			salsaHexOutput.append("0123456789abcdef".charAt((n >> 16) & 0xf));
			salsaHexOutput.append("0123456789abcdef".charAt((n >> 12) & 0xf));
			salsaHexOutput.append("0123456789abcdef".charAt((n >> 8) & 0xf));
			salsaHexOutput.append("0123456789abcdef".charAt((n >> 4) & 0xf));
			salsaHexOutput.append("0123456789abcdef".charAt(n & 0xf));
		}
		// Sixteen words give 128 hex digits, and only the first 32 are kept, which are words 0 to
		// 3.
		return salsaHexOutput.substring(0, 32);
	}

	private int[] salsaCore(int[] inputInts) {
		int[] x = new int[16];
		int[] output = new int[16];
		// The input is copied into x, so inputInts is left unchanged for the final addition.
		for(int i = 0; i < 16; i++) {
			x[i] = inputInts[i];
		}

		// The loop runs ten times, counting i down from 20 by 2, and each pass does one column
		// round and one row round, so twenty rounds in all.
		for(int i = 20; i > 0; i -= 2) {
			/*
			
			arrangement:
			x0   x1  x2  x3
			x4   x5  x6  x7
			x8   x9  x10 x11
			x12  x13 x14 x15
			 */
			
			//column 1
			x[4] ^= this.rotateLeft(x[0] + x[12], 7);
			
			// Each step reads the word that the step before it just changed, so the four steps of
			// a column cannot be reordered.
			x[8] ^= this.rotateLeft(x[4] + x[0], 9);
			
			x[12] ^= this.rotateLeft(x[8] + x[4], 13);
			
			x[0] ^= this.rotateLeft(x[12] + x[8], 18);
			
			//column 2
			x[9] ^= this.rotateLeft(x[5] + x[1], 7);
			
			x[13] ^= this.rotateLeft(x[9] + x[5], 9);
			
			x[1] ^= this.rotateLeft(x[13] + x[9], 13);
			
			x[5] ^= this.rotateLeft(x[1] + x[13], 18);
			
			//column 3
			x[14] ^= this.rotateLeft(x[10] + x[6], 7);
			
			x[2] ^= this.rotateLeft(x[14] + x[10], 9);
			
			x[6] ^= this.rotateLeft(x[2] + x[14], 13);
			
			x[10] ^= this.rotateLeft(x[6] + x[2], 18);
			
			//column 4
			x[3] ^= this.rotateLeft(x[15] + x[11], 7);

			x[7] ^= this.rotateLeft(x[3] + x[15], 9);
			
			x[11] ^= this.rotateLeft(x[7] + x[3], 13);
			
			x[15] ^= this.rotateLeft(x[11] + x[7], 18);
			
			//row 1
			x[1] ^= this.rotateLeft(x[0] + x[3], 7);
			
			// The row round works on the words left by the column round in the same pass.
			x[2] ^= this.rotateLeft(x[1] + x[0], 9);
			
			x[3] ^= this.rotateLeft(x[2] + x[1], 13);
			
			x[0] ^= this.rotateLeft(x[3] + x[2], 18);
			
			//row 2
			x[6] ^= this.rotateLeft(x[5] + x[4], 7);
			
			x[7] ^= this.rotateLeft(x[6] + x[5], 9);
			
			x[4] ^= this.rotateLeft(x[7] + x[6], 13);
			
			x[5] ^= this.rotateLeft(x[4] + x[7], 18);
			
			//row 3
			x[11] ^= this.rotateLeft(x[10] + x[9], 7);
			
			x[8] ^= this.rotateLeft(x[11] + x[10], 9);
			
			x[9] ^= this.rotateLeft(x[8] + x[11], 13);
			
			x[10] ^= this.rotateLeft(x[9] + x[8], 18);
			
			//row 4
			x[12] ^= this.rotateLeft(x[15] + x[14], 7);
			
			x[13] ^= this.rotateLeft(x[12] + x[15], 9);
			
			x[14] ^= this.rotateLeft(x[13] + x[12], 13);
			
			x[15] ^= this.rotateLeft(x[14] + x[13], 18);
		}
		
		for(int i = 0; i < 16; i++) {
			// Adding the original input back uses plain int addition, which wraps modulo 2^32.
			output[i] = x[i] + inputInts[i];
		}
		
		return output;
	}
	
	public String getToken() {
		return this.token;
	}
	private int rotateLeft(int n, int idontknow) {
		// The shift counts used here are 7, 9, 13 or 18, so 32 minus the count stays between 14
		// and 25. The unsigned >>> brings in zeros from the left.
		return (n << idontknow) | (n >>> (32 - idontknow));
	}
}
