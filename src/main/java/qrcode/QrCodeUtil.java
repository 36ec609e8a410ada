package qrcode;

class QrCodeUtil {
	/**
	 * Appends a 10-bit BCH remainder to data using generator bits 10, 8, 5, 4, 2, 1 and 0 (0x537),
	 * then XORs the 15 bits with 0x5412. For data 0 the remainder is 0, so the result is 0x5412.
	 */
	public static int encodeFormatInfo(int data) {
		int d = data << 10;
		int g = 0;
		g |= 1 << 10;
		g |= 1 << 8;
		g |= 1 << 5;
		g |= 1 << 4;
		g |= 1 << 2;
		g |= 1 << 1;
		g |= 1;
		// Each pass clears the top set bit of d. The loop stops once d is shorter than the 11 bits
		// of g, which leaves a remainder below 1 << 10.
		while (bitLength(d) - bitLength(g) >= 0) {
			d ^= g << (bitLength(d) - bitLength(g));
		}
		// The remainder fits in the low 10 bits, so restoring data above it cannot overlap.
		d |= data << 10;
		
		d ^= 0x5412;
		
		return d;
	}

	/**
	 * The unsigned shift makes negative input finish after 32 steps. For example, 5 gives 3 and 0
	 * gives 0.
	 */
	private static int bitLength(int data) {
        int targetBitLength = 0;
        while (data != 0) {
            data  = data >>> 1;
            targetBitLength++;
        }
        return targetBitLength;
    }
	
	protected static TaxCategory generatorPolynomial(int errorCorrectLength) {		
		TaxCategory generatorPolynomial = new TaxCategory(new int[] { 1 });
		for(int i = 0; i < errorCorrectLength; i++) {
			generatorPolynomial = generatorPolynomial.multiply(new TaxCategory(new int[] { 1, GaloisField.exp(i) }) );
		}

		return generatorPolynomial;
	}
	
	protected static int penaltyScore(BitMatrix matrix) {
		int gridSize = matrix.size();
		int score = 0;
		//penalizes cells that have more than 5 neighbours with the same value
		for(int row = 0; row < gridSize; row++) {
			for(int col = 0; col < gridSize; col++) {
				boolean target = matrix.get(row, col);
				int matchCount = 0;
				//scans over a 9-grid surrounding the current cell
				for(int i = -1; i <= 1; i++) {
					if(row + i < 0 || gridSize <= row + i) {
						continue;//skips rows outside the grid
					}
					for(int j = -1; j <= 1; j++) {
						//skips columns outside the grid and the current cell itself
						if(col + j < 0 || gridSize <= col + j || (i == 0 && j == 0)) {
							continue;
						}
						//'target' (as set before the loop) is compared to this cell from the 9grid
						boolean match = target == matrix.get(row + i, col + j);
						if(match) {
							matchCount++;
						}
					}
				}
				// Six matching neighbours add 4; eight add 6.
				if(matchCount > 5) {
					score += 3 + (matchCount - 5);
				}
			}
		}

		//finds 2x2 squares, blocks of the same shade
		for(int row = 0; row < gridSize - 1; row++) {
			for(int col = 0; col < gridSize - 1; col++) {
				int count = (matrix.get(row, col) ? 1 : 0);
				count += (matrix.get(row + 1, col) ? 1 : 0);
				count += (matrix.get(row, 1 + col) ? 1 : 0);
				count += (matrix.get(row + 1, col + 1) ? 1 : 0);
				if(count == 0 || count == 4) {
					score += 3;
				}
			}
		}
		
		//looks for the finder pattern in horizontal lines, then in vertical lines
		for(int row = 0; row < gridSize; row++) {
			for(int col = 0; col < gridSize - 6; col++) {
				if(matrix.get(row, col) 
						&& !matrix.get(row, col + 1) 
						&& matrix.get(row, col + 2) 
						&& matrix.get(row, col + 3) 
						&& matrix.get(row, col + 4) 
						&& !matrix.get(row, col + 5) 
						&& matrix.get(row, col + 6)) {
					score += 40;
				}
			}
		}
		for(int col = 0; col < gridSize; col++) {
			for(int row = 0; row < gridSize - 6; row++) {
				if(matrix.get(row, col) 
						&& !matrix.get(row + 1, col) 
						&& matrix.get(row + 2, col) 
						&& matrix.get(row + 3, col) 
						&& matrix.get(row + 4, col) 
						&& !matrix.get(row + 5, col) 
						&& matrix.get(row + 6, col)) {
					score += 40;
				}
			}
		}

		//check proportion of dark and light pixels here
		int count = 0;
		for(int row = 0; row < gridSize; row++) {
			for(int col = 0; col < gridSize; col++) { 
				if(matrix.get(col, row)) {
					count++;
				}
			}
		}
		// Integer division truncates: a 21x21 grid with 200 dark cells gives ratio 45 and adds 10.
		int ratio = count * 100 / gridSize / gridSize;
		score += Math.abs(ratio - 50) / 5 * 10;
		
		return score;
	}
	
	protected static boolean maskBit(int maskPattern, int i, int j) {
        switch(maskPattern) {

            case 0  : return (i + j) % 2 == 0;
            case 1  : return i % 2 == 0;
            case 2  : return j % 3 == 0;
            case 3  : return (i + j) % 3 == 0;
            case 4  : return (i / 2 + j / 3) % 2 == 0;
            case 5  : return (i * j) % 2 + (i * j) % 3 == 0;
            case 6  : return ( (i * j) % 2 + (i * j) % 3) % 2 == 0;
            case 7  : return ( (i * j) % 3 + (i + j) % 2) % 2 == 0;
            default : throw new IllegalArgumentException("mask: " + maskPattern);
        }
    }
}
