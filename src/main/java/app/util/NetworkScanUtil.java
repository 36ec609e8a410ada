/*
 * Finds the hardware address for an IPv4 address in the kernel ARP table at /proc/net/arp, and
 * turns an int address into dotted text. lookupMacAddress returns null when the address is null,
 * no row matches or the file can't be read.
 */
package app.util;

import androidx.annotation.Nullable;

import eu.ralsaren.pantheonra.monitor.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkScanUtil {

    @Nullable
    public static String lookupMacAddress(@Nullable String ipAddress)
    {
        String macAddress = null;
        BufferedReader br = null;
        String line;
        Pattern pattern;
        Matcher matcher;
        try
        {
            if (ipAddress == null)
            {
                Log.error("NetworkScanUtil", "ip is null");
                return macAddress;
            }

            // Dots in the address are escaped so they match only literal dots. The row must start
            // with that address and have 0x1 and 0x2 in the next two columns; group 1 captures the
            // hex-and-colon address column.
            pattern = Pattern.compile(String.format("^%s\\s+0x1\\s+0x2\\s+([:0-9a-fA-F]+)\\s+\\*\\s+\\w+$",
                    ipAddress.replace(".", "\\.")));

            //Read the file
            br = new BufferedReader(new FileReader("/proc/net/arp"), 8 * 1024);
            while((line = br.readLine()) != null)
            {
                matcher = pattern.matcher(line);
                if (matcher.matches())
                {
                    macAddress = matcher.group(1);
                    // Stops at the first matching row.
                    break;
                }
            }
        }
        catch (IOException error)
        {
            Log.error("NetworkScanUtil", "Can't open/read file ARP: " + error.getMessage());
            return macAddress;

        } finally {
            if (br != null)
            {
                try {
                    br.close();
                } catch (IOException error) {
                    Log.error("NetworkScanUtil", error.getMessage());
                }
            }
        }

        return macAddress;
    }

    public static String intToIp(int ip)
    {
        String dotted = "";
        for (int i = 0;; i++)
        {
            if (i >= 4) {
                // Drops the dot appended after the fourth part.
                return dotted.substring(0, -1 + dotted.length());
            }
            dotted = dotted + (0xFF & ip >> i * 8) + ".";
        }
    }
}
