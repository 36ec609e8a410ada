/*
 * TextFormat subclass that adds nothing, usable wherever a TextFormat is expected.
 */
package app.printer9;

import app.printer8.TextFormat;

public class TextOptions extends TextFormat {}
