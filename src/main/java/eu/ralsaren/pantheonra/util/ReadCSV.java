/*
 * Reads a text file into lines, retrying with other character sets when decoding fails, and splits
 * a line into at least seven normalised fields. splitFileInLines turns file, encoding and read
 * failures into PantheonError after logging them.
 */
package eu.ralsaren.pantheonra.util;

import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReadCSV {
    public final static String	LOG		= "ReadCSV";
    /**
     * Decodes with the given encoding. On the first line containing U+FFFD, the character the
     * decoder substitutes for bytes it cannot map, it rereads the whole file with the next
     * charset: "utf8", then "cp1252", then "cp1250". Only those exact names, in any case, fall
     * back, so "UTF-8" with a hyphen fails at once. Lines read before a retry are discarded, and
     * this attempt's reader is closed in finally after the retry returns. An unknown encoding name
     * surfaces as "Error reading file".
     */
    public static List<String> splitFileInLines(String path_csv_file, String encoding) throws PantheonError
    {
        BufferedReader br = null;
        ArrayList<String> values = new ArrayList<>();
        try {
            br = new BufferedReader(new InputStreamReader( new FileInputStream(path_csv_file), encoding) );
            String line;
            while ((line = br.readLine()) != null)
            {
                if (line.contains("\uFFFD")) {
                    Log.error(LOG, "Not " + encoding + " encoding");
                    if (encoding.equalsIgnoreCase("utf8")){
                        return splitFileInLines(path_csv_file,"cp1252");
                    }
                    if (encoding.equalsIgnoreCase("cp1252")){
                        return splitFileInLines(path_csv_file,"cp1250");
                    }
                    Log.error(LOG, "error reading CSV from file - incorrect encoding");
                    throw new PantheonError("Import failed: Incorrect file encoding" + "\n" + "Correct encoding should be UTF-8");
                }
                values.add(line);
            }
        }
        catch (FileNotFoundException e) {
            Log.errorWithThrowable(LOG, "error reading CSV from file", e);
            throw new PantheonError("File not found");
        }
        catch (IOException e) {
            Log.errorWithThrowable(LOG, "error reading CSV from file", e);
            throw new PantheonError("Error reading file");
        }
        finally {
            try {
                if (br != null) {//close file
                    br.close();
                }
            }
            catch (IOException e) {
                Log.errorWithThrowable(LOG, "error reading CSV from file", e);
            }
        }

        return values;
    }
    public static ArrayList<String> parseCsvLine(String Line, String cvsSplitBy)
    {
        // split takes a regular expression, so separators such as "|" or "." need escaping. It
        // also drops trailing empty fields, which the padding below restores as " ". An empty line
        // gives one empty field, padded to seven.
        ArrayList<String> value = new ArrayList<>(Arrays.asList(Line.split(cvsSplitBy)));
        int n = value.size();
        if (n<7){
            for (int i = n; i < 7; i++) {
                value.add(" ");
            }
        }

        // Only the first seven fields are normalised, and extra fields are returned unchanged. An
        // empty field or "NULL" in any case becomes a single space. For example, "a;;NULL;1,5"
        // split on ";" gives a, " ", " ", "1.5" and three " ".
        for (int i=0; i<7; i++){
            if (TextUtils.isEmpty(value.get(i)) || value.get(i).equalsIgnoreCase("NULL")){ value.set(i, " ");}
            if (i==0){
                // Replaces each character in cp with the character at the same index in utf8, one
                // occurrence per pass until none remain.
                String [] cp = {"\u008A","\u0091","\u0092","\u00D4","\u00D0"};
                char [] utf8 = {'\u010D','\u0107','\u0106','\u010C','\u0111'};
                for (int j=0; j< cp.length; j++){
                    while (value.get(i).contains(cp[j])){
                        int zarez = value.get(i).indexOf(cp[j]);
                        StringBuilder sb = new StringBuilder(value.get(i));
                        sb.setCharAt(zarez, utf8[j]);
                        value.set(i,sb.toString());
                    }
                }
            }
            if (i==3) {
                // Every comma in field 3 becomes a dot, so "12,50" becomes "12.50".
                while (value.get(i).contains(",")){
                    int zarez = value.get(i).indexOf(",");
                    StringBuilder sb = new StringBuilder(value.get(i));
                    sb.setCharAt(zarez, '.');
                    value.set(i,sb.toString());
                }
            }

        }

        return value;
    }

}
