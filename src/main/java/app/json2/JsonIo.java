/*
 * Reads and writes JSON element trees through JsonAdapters.ELEMENT and turns stream failures into
 * the library's exceptions. asWriter adapts any Appendable to a Writer for token output.
 */
package app.json2;

import app.json.JsonElement;
import app.json.JsonIoException;
import app.json.JsonNullValue;
import app.json.ParseException2;

import app.json.adapters.JsonAdapters;

import app.json.stream.MalformedTokenException;
import app.json.stream.TokenReader;
import app.json.stream.TokenWriter;

import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;

public final class JsonIo {

    /**
     * peek forces the first token, so isEmpty tells whether an EOF came before any content or
     * inside it. Empty input yields the JSON null value; a truncated document throws
     * ParseException2. Malformed tokens and bad numbers also become ParseException2, and other I/O
     * errors become JsonIoException.
     */
    public static JsonElement read(TokenReader reader) {
        boolean isEmpty = true;
        try {
            reader.peek();
            isEmpty = false;
            return JsonAdapters.ELEMENT.read(reader);
        }
        catch (EOFException e) {
            // an empty document reads as null, a truncated one is a syntax error
            if (!isEmpty)
                throw new ParseException2(e);
            return JsonNullValue.INSTANCE;
        } catch (MalformedTokenException e) {
            throw new ParseException2(e);
        } catch (IOException e) {
            throw new JsonIoException(e);
        } catch (NumberFormatException e) {
            throw new ParseException2(e);
        }
    }

    public static void write2(JsonElement src, TokenWriter writer)
            throws IOException {
        JsonAdapters.ELEMENT.write(writer, src);
    }

    /**
     * A Writer is returned unchanged; anything else is wrapped.
     */
    public static Writer asWriter(Appendable appendable) {
        return appendable instanceof Writer
                ? (Writer) appendable
                : new AppendableWriter(appendable);
    }

    private static final class AppendableWriter extends Writer {
        private final Appendable target;
        private final CharSequenceBuffer buffer;

        AppendableWriter(Appendable appendable) {
            buffer = new CharSequenceBuffer();
            target = appendable;
        }

        @Override
        public void write(char[] chars, int offset, int len) throws IOException {
            // The caller's array is wrapped without copying, and the slice from offset to
            // offset+len is appended. CharSequenceBuffer.length reports the whole array, so these
            // indices are array positions.
            buffer.chars = chars;
            target.append(buffer, offset, offset + len);
        }

        /**
         * flush and close do nothing, and the target Appendable is not closed.
         */
        @Override
        public void flush() {}

        @Override
        public void close() {}

        @Override
        public void write(int i) throws IOException {
            target.append((char) i);
        }

        /**
         * A changeable view over whichever array was written last. Only subSequence copies
         * characters.
         */
        static class CharSequenceBuffer implements CharSequence {
            char[] chars;

            public int length() { return chars.length; }
            public char charAt(int i) {
                return chars[i];
            }

            public CharSequence subSequence(int start, int end) {
                return new String(chars, start, end - start);
            }

        }

    }

}
