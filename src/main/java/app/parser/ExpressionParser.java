/*
 * Parses a token stream into a header and zero or more entries. The header is two kind-21 names
 * joined by a kind-3 token. Each entry is a kind-4 token, a kind-21 name, a kind-5 token and a
 * value of kind 19, 20 or 21, and the input must end with kind 0. Tokens come from a TokenManager
 * over a CharStream and are chained through Token.next: nextTokenKind peeks at the next one and
 * consumeToken advances past it. After parse returns, callers read the two names and the parallel
 * keys and values lists. A mismatch throws a ParseException that lists the kinds that were
 * expected.
 */
package app.parser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Recursive descent parser for a header of two names
 * followed by optional name/value entries.
 */
public class ExpressionParser implements Parser {

    private int[] lookahead;

    private String firstName;
    private String secondName;
    public Token lastToken;

    /**
     * Counts successful consumes. tokenPositions stores this count at a choice point, so an error
     * raised with no consume since then can add that point's expected kinds.
     */
    private int generation;
    private int pendingKind;

    /**
     * Bit j of FIRST_SET[i] marks kind j as expected at choice point i. Index 1 (0x10) gives kind
     * 4, and index 2 (0x380000) gives kinds 19, 20 and 21.
     */
    private static int[] FIRST_SET;
    private List<int[]> expansions = new ArrayList<>();

    private List<String> keys = new ArrayList<>();
    private List<String> values = new ArrayList<>();

    private final int[] tokenPositions = new int[3];

    /**
     * A value of -1 means the next token has not been peeked yet. consumeToken resets it to -1
     * after every advance.
     */
    private int nextKind;
    public Token currentToken;
    public TokenManager tokenManager;
    CharStream charStream;

    static {
        initFirstSets();
    }

    public ExpressionParser(Reader reader) {
        charStream = new CharStream(reader, 1, 1);
        pendingKind = -1;
        tokenManager = new TokenManager(charStream);
        currentToken = new Token();
        nextKind = -1;
        generation = 0;

        for (int i = 0; i < 3; i++) {
            tokenPositions[i] = -1;
        }
    }


    private static void initFirstSets() {
        FIRST_SET = new int[]{0x2, 0x10, 0x380000};
    }


    /**
     * Fetches and links the next token only if none is buffered, and never moves currentToken.
     */
    private int nextTokenKind() {
        Token next = currentToken.next;
        this.lastToken = next;
        if (next == null) {
            currentToken.next = tokenManager.getNextToken();
            nextKind = currentToken.next.kind;
        } else {
            nextKind = next.kind;
        }
        return nextKind;
    }

    private Token consumeToken(int expectedKind) throws ParseException {
        Token oldToken = currentToken;
        Token next = currentToken.next;
        if (next != null) {
            currentToken = next;
        } else {
            next = tokenManager.getNextToken();
            currentToken.next = next;
            currentToken = next;
        }
        nextKind = -1;
        if (currentToken.kind == expectedKind) {
            generation++;
            return currentToken;
        } else {
            // restore the position and remember the expected kind for the error
            currentToken = oldToken;
            // generateParseException reads this value and then resets it to -1.
            pendingKind = expectedKind;
            throw generateParseException();
        }
    }

    public ParseException generateParseException() {
        expansions.clear();
        int[] exp;
        // Entries in used are indexed by token kind, so kinds 0 through 23 can be reported.
        int maxOrdinal = 24;
        boolean[] used = new boolean[maxOrdinal];

        if (pendingKind >= 0) {
            used[pendingKind] = true;
            pendingKind = -1;
        }

        // Example: if parse fails at consumeToken(0) right after the header loop, pendingKind is 0
        // and tokenPositions[1] still equals generation, so the expected kinds are {0, 4}.
        for (int i = 0; i < 3; i++) {
            if (tokenPositions[i] == generation) {
                // mark the kinds expected at this choice point
                for (int j = 0; j < 32; j++) {
                    if ((FIRST_SET[i] & (1 << j)) != 0) {
                        used[j] = true;
                    }
                }
            }
        }

        for (int i = 0; i < maxOrdinal; i++) {
            if (used[i]) {
                exp = new int[1];
                lookahead = exp;
                lookahead[0] = i;
                expansions.add(exp);
            }
        }

        int[][] r = new int[expansions.size()][];
        for (int i = 0; i < expansions.size(); i++) {
            r[i] = expansions.get(i);
        }
        return new ParseException(currentToken, r, Parser.tokenImage);
    }

    public List<String> getKeys() {
        return keys;
    }

    public List<String> getValues() {
        return values;
    }

    public String getSecondName() {
        return secondName;
    }

    public String getFirstName() {
        return firstName;
    }

    final public void parseEntry() throws ParseException {
        Token identifier = consumeToken(21);
        consumeToken(5);
        String valueStr = parseValue();
        // The key and value are appended together, which keeps both lists the same length and
        // aligned by index.
        keys.add(identifier.image);
        values.add(valueStr);
    }

    final public void parseHeader() throws ParseException {
        Token baseName, attribute;
        baseName = consumeToken(21);
        consumeToken(3);
        attribute = consumeToken(21);
        firstName = baseName.image;
        secondName = attribute.image;
        // Each pass peeks at the next token, and the loop continues only while that token is kind
        // 4.
        while (true) {
            if (nextKind == -1) {
                nextTokenKind();
            }
            if (nextKind != 4) {
                break;
            }
            consumeToken(4);
            parseEntry();
        }
        // This is recorded after the loop so that an end-of-input error raised in parse also lists
        // kind 4.
        tokenPositions[1] = generation;
    }

    final public void parse() throws ParseException {
        parseHeader();
        consumeToken(0);
    }

    final public String parseValue() throws ParseException {
        Token t = null;

        if (nextKind == -1) {
            nextTokenKind();
        }

        switch (nextKind) {
            case 19:
                t = consumeToken(19);
                break;
            case 20:
                t = consumeToken(20);
                break;
            case 21:
                t = consumeToken(21);
                break;
            default:
                // Records this choice point before failing. Because the pendingKind of -1 is
                // ignored, the resulting error lists kinds 19, 20 and 21 from FIRST_SET[2].
                tokenPositions[2] = generation;
                consumeToken(-1);
                throw new ParseException();
        }
        return t.image;
    }
}
