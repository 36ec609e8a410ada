/*
 * Reads a CSV file into raw text lines and normalises one split line into at least seven fields.
 * readCsvFile decodes the whole file with the given encoding; on the first line holding a U+FFFD
 * replacement character it restarts with the next encoding in a fixed chain. parseCsvLine splits
 * one line, then pads, blanks and cleans its first seven fields. Field 0 gets character
 * substitutions and field 3 has its commas turned into dots.
 */
package app.util;

import android.text.TextUtils;

import eu.ralsaren.pantheonra.monitor.Log;

import error.AppException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CsvUtil {
    /**
     * separator is a regular expression for String.split, which drops trailing empty fields before
     * the padding. Example with ";": "Pen;;NULL;1,50" splits to four fields and is padded with
     * three " " entries. Fields 1 and 2 then become " " and field 3 becomes "1.50". Fields past
     * index 6 are returned unchanged.
     */
    public static ArrayList<String> parseCsvLine(String line, String separator) {
        ArrayList<String> csvRowStrings = new ArrayList<>(Arrays.asList(line.split(separator)));
        int previousSize = csvRowStrings.size();
        // Padding to seven keeps the get(i) calls in the loop below within bounds for short lines.
        if (previousSize < 7)
            for (int i = previousSize; i < 7; i++) {
                csvRowStrings.add(" ");
            }

        //Fix string and price fields
        String multibyteChars = "\u008a\u0091\u0092\u00d4\u00d0";
        // Index j of multibyteChars is replaced by index j of replaceChars; both hold five
        // characters, matching the j < 5 loop.
        char replaceChars[] = new char[]{'\u010d','\u0107','\u0106','\u010c','\u0111'};
        for(int i = 0; i < 7; i++) {
            //Blank out empty and NULL fields
            if(TextUtils.isEmpty(csvRowStrings.get(i)) || csvRowStrings.get(i).equalsIgnoreCase("NULL")) {
                // A single space, not an empty string, marks a blank field, so TextUtils.isEmpty
                // no longer treats it as empty.
                csvRowStrings.set(i, " ");
            }
            //Clean special characters
            if(i == 0) {
                for (int j = 0; j < 5; j++) {
                    // Replaces one occurrence per pass until none is left, so every occurrence in
                    // field 0 is swapped.
                    while (csvRowStrings.get(i).contains(String.valueOf(multibyteChars.charAt(j)))) {
                        int idx = csvRowStrings.get(i).indexOf(String.valueOf(multibyteChars.charAt(j)));
                        StringBuilder correctString = new StringBuilder(csvRowStrings.get(i));
                        correctString.setCharAt(idx, replaceChars[j]);
                        csvRowStrings.set(i, correctString.toString());
                    }
                }
            }
            //Fix the price separator
            if(i == 3) {
                // Every comma becomes a dot, so "1,50" reads "1.50", while "1,234,50" becomes
                // "1.234.50".
                while(csvRowStrings.get(i).contains(",")) {
                    int idx = csvRowStrings.get(i).indexOf(",");
                    StringBuilder correctString = new StringBuilder(csvRowStrings.get(i));
                    correctString.setCharAt(idx, '.');
                    csvRowStrings.set(i, correctString.toString());
                }
            }
        }
        return csvRowStrings;
    }

    /**
     * Returns every line of the file without line terminators. A line with U+FFFD, which the
     * decoder puts in place of bytes invalid for that encoding, discards the lines read so far and
     * re-reads the file. utf8 falls back to cp1252 and cp1252 to cp1250. Any other name, including
     * cp1250 and spellings such as UTF-8, ends in AppException.
     */
    public static List<String> readCsvFile(String filePath, String fileEncoding) throws AppException {
        List<String> lines = new ArrayList<>();
        String line = "";

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), fileEncoding));
            while ((line = reader.readLine()) != null) {
                if(line.contains("\uFFFD")) {
                    Log.error("ReadCSV", "Not " + fileEncoding +" encoding");
                    if(fileEncoding.equalsIgnoreCase("utf8")) {
                        // The recursive result is returned from inside the try, and the finally
                        // block closes this reader once the re-read has finished.
                        return readCsvFile(filePath, "cp1252");
                    }
                    else if(fileEncoding.equalsIgnoreCase("cp1252")) {
                        return readCsvFile(filePath, "cp1250");
                    }
                    else {
                        Log.error("ReadCSV", "error reading CSV from file - incorrect encoding");
                        throw new AppException("Import failed: Incorrect file encoding\nCorrect encoding should be UTF-8");
                    }
                }
                lines.add(line);
            }
        } catch (FileNotFoundException ex) {
            Log.errorWithThrowable("ReadCSV", "error reading CSV from file", ex);
            throw new AppException("File not found");
        }
        catch (IOException ex) {
            Log.errorWithThrowable("ReadCSV", "error reading CSV from file", ex);
            throw new AppException("Error reading file");
        }
        finally {
            // Close failures are only logged, so they neither replace the returned lines nor hide
            // an exception already thrown.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    Log.errorWithThrowable("ReadCSV", "error reading CSV from file", ex);
                }
            }
        }
        return lines;
    }
}
