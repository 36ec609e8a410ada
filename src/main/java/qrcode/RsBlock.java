/*
 * Builds the list of Reed-Solomon blocks for an error-correction level from a table of (count,
 * total, data) triples. Each triple is expanded into count identical blocks; for example, level 2
 * gives four blocks of 25 total and 9 data codewords.
 */
package qrcode;

import java.util.ArrayList;
import java.util.List;

/**
 * Reed Solomon block
 */
class RsBlock {
	private int totalCount;
	private int dataCount;
	
	private RsBlock(int totalCount, int dataCount) {
		this.totalCount = totalCount;
		this.dataCount = dataCount;
	}
	
	public static RsBlock[] getBlocks(int errorCorrectLevel) {
		
		// A level outside 0 to 3 gets null here, and then reading rsBlock.length throws a
		// NullPointerException.
		int[] rsBlock = getBlockTable(errorCorrectLevel);

		// Each triple takes three ints, so length is the number of triples.
		int length = rsBlock.length / 3;
		
		List <RsBlock> list = new ArrayList<RsBlock>();

        for (int i = 0; i < length; i++) {

            int count = rsBlock[i * 3 + 0];
            int totalCount = rsBlock[i * 3 + 1];
            int dataCount = rsBlock[i * 3 + 2];

            for (int j = 0; j < count; j++) {
                list.add(new RsBlock(totalCount, dataCount) );    
            }
        }
        
        return list.toArray(new RsBlock[list.size()]);
	}

	
	private static int[] getBlockTable(int errorCorrectLevel) {
		int[] rsBlock;
		switch(errorCorrectLevel) {
		case 0:
			rsBlock = new int[] {2, 50, 32};
			return rsBlock;
		case 1:
			rsBlock = new int[] {1, 100, 80};
			return rsBlock;
		case 2:
			rsBlock = new int[] {4, 25, 9};
			return rsBlock;
		case 3:
			rsBlock = new int[] {2, 50, 24};
			return rsBlock;
		}
		return null;
	}
	
	public int getDataCount() {
		return dataCount;
	}
	public int getTotalCount() {
		return totalCount;
	}
	
}
