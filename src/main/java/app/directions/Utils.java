/*
 * Static helpers used across the app: lenient number parsing with fallbacks, building maps,
 * ContentValues and Properties from alternating key/value arguments, filling {name} templates,
 * reading streams into strings, gzip round-tripping of strings through UTF-8 bytes, HTTP calls
 * passed on to JsonHttp, pulling a JSON object out of surrounding text, and shutting down
 * executors. The methods share no state. readString and gunzipString build on copyStream and copy,
 * and parseTransform builds its result with mapOf. The single instance is created lazily through a
 * holder class.
 */
package app.directions;

import android.content.ContentValues;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Utils {
    /**
     * Private so the holder's instance is the only one; parseTransform is the only public member
     * that needs it, as all others are static.
     */
    private Utils() {
    }
    /**
     * Splits a "(mul/add)" pair off a name. For "speed (1.5/-3)" the regex captures "1.5" as group
     * 1 and "-3" as group 3, because group 2 is the first number's optional fraction; the match is
     * removed and the rest is trimmed, giving name "speed". Only the first match is removed, and
     * with no match mul and add are null and the name is the trimmed input.
     */
    public HashMap<String,String> parseTransform(String transform)
    {
        // Null input still yields all three keys, each mapped to null.
        if (transform==null)return mapOf("mul",null,"add",null,"name",transform);
        String mul = null;
        String add = null;

        Matcher m = Pattern. compile("\\((-?[0-9]+(\\.[0-9]+)?)/(-?[0-9]+(\\.[0-9]+)?)\\)").matcher(transform);
        StringBuffer sb = new StringBuffer();
        if (m.find())
        {
            mul = m.group(1);
            add = m.group(3);
            m.appendReplacement(sb,"");
        }
        // appendTail copies everything after the match, or the whole input when nothing matched.
        m.appendTail(sb);
        return mapOf("mul",mul,"add",add,"name",sb.toString().trim());


    }
    /**
     * Double.parseDouble throws NullPointerException for null, so both exceptions map to the
     * default.
     */
    public static double parseDoubleOr(String string, double defaultValue)
    {
        try{
            return Double.parseDouble(string);
        }catch(NumberFormatException e)
        {
            return defaultValue;
        }catch (NullPointerException e)
        {
            return defaultValue;
        }
    }
    public static int parseIntOr(String string,int defaultValue)
    {
        if (string==null)return defaultValue;
        try{
            return Integer.parseInt(string);
        }catch(NumberFormatException e)
        {
            return defaultValue;
        }

    }
    /**
     * The holder class, and with it the instance, is initialised on the first call, and class
     * initialisation runs only once even with concurrent callers.
     */
    public static Utils getInstance()
    {
        return InstanceHolder.INSTANCE;
    }
    private static class InstanceHolder
    {
        public static final Utils INSTANCE = new Utils();
    }

    public static InputStream toStream(String content, String contentEncoding) throws UnsupportedEncodingException
    {
        return new ByteArrayInputStream(content.getBytes(contentEncoding));
    }

    public static Float parseFloatOr(String string, Float defaultValue) {
        if (string==null)return defaultValue;
        try {
            return Float.parseFloat(string);
        } catch (NumberFormatException e) {
            return defaultValue;
        }

    }


    public static <T> T firstNonNull(T value, T fallback)
    {
        return value == null ? fallback : value;
    }

    /**
     * Decodes the whole stream with the given charset; the stream is read to its end but not
     * closed here.
     */
    public static String readString(InputStream is,String encoding) throws IOException
    {
        StringBuilderWriter sw = new StringBuilderWriter();
        copyStream(is, sw,encoding);
        return sw.toString();
    }

    /**
     * Replaces each {key}, where the key uses letters, digits, dots and underscores, with
     * lookup.resolve(key). An unresolved key becomes empty text, so "Hi {user.name}!" with no
     * value gives "Hi !". Braces around other characters, such as "{a-b}", are left untouched.
     */
    public static  String fillTemplate(CharSequence content, PropertyResolver lookup)
    {
        if (content ==null)return null;
        Matcher m = Pattern.compile("\\{([a-zA-Z0-9._]*)\\}").matcher(content);
        StringBuffer sb =  new StringBuffer();
        while(m.find())
        {
            // values are inserted literally, not as replacement patterns
            m.appendReplacement(sb, Matcher.quoteReplacement((String) firstNonNull((Object) lookup.resolve(m.group(1)), "")));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static String postGzipJson(String url, JSONAware object ) throws IOException {
        return JsonHttp.postGzipJson(url,object);
    }

    public static String httpGet(String url) throws IOException {
       return JsonHttp.get(url);
    }

    /**
     * Inverse of gzipString: the string's UTF-8 bytes are read as gzip data, and the decompressed
     * bytes are decoded as UTF-8.
     */
    public static String gunzipString(String from) throws IOException {


        Streams.ByteInput byteStream = new Streams.ByteInput(toStream(from, "UTF-8"));
        GZIPInputStream gi = new GZIPInputStream(byteStream);
        try {
            return readString(gi,"UTF-8");
        } finally {
            gi.close();
        }
    }


    public static String gzipString(String from) throws IOException {
        if (from == null) return null;
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        Streams.OutputSink os = new Streams.OutputSink(bs);
        GZIPOutputStream go = new GZIPOutputStream(os);
        byte[] content = from.getBytes("UTF-8");
        go.write(content);
        // Closing the gzip stream writes the remaining compressed data and the trailer; reading bs
        // before this would give an incomplete stream.
        go.close();
        bs.close();
        return bs.toString("UTF-8");
    }


    public static Float parseFloatOrNull(String string) {
        try {
            return Float.parseFloat(string);
        } catch (NumberFormatException e) {
            return null;
        }catch (NullPointerException e)
        {
            return null;
        }
    }

    public static Double parseDoubleOrNull(String string) {
        try {
            return Double.parseDouble(string);
        } catch (NumberFormatException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }

    }


    /**
     * Pairs alternating arguments, so mapOf("a",1,"b",2) gives {a=1, b=2}. A null in a key
     * position is not stored, and the next argument is taken as the key instead. A trailing key
     * with no value is dropped, and a repeated key keeps its last value.
     */
    public static  <K,V> HashMap<K,V> mapOf(Object... params) {
        HashMap<K,V> result = new HashMap<K,V>();
        K property = null;
        for (Object value:params)
        {
            if (property==null)
            {
                property = (K) value;
            }else
            {
                result.put(property, (V) value);
                property = null;
            }
        }
        return result;
    }

    /**
     * Maps each string to its position; a repeated string keeps its last index, so ["a","b","a"]
     * gives a=2, b=1.
     */
    public static HashMap<String, Integer> indexMapOf(String[] split) {
        HashMap<String, Integer> result = new HashMap<String, Integer>();
        for (int i=0;i<split.length;i++)
        {
            result.put(split[i],i);
        }
        return result;
    }


    /**
     * Parses only the span from the first '{' to the last '}', so "ok: {"a":1} end" yields
     * {"a":1}. Text without such a brace pair in that order gives null. The text itself must not
     * be null.
     */
    public static JSONObject extractJsonObject(String text)
    {
        int st = text.indexOf('{');
        int ft = text.lastIndexOf('}');
        if (st<0) return null;
        if (ft < 0) return null;
        if (st>=ft) return null;
        String substring = text.substring(st,ft + 1);
        Object parse = JSONValue.parse(substring);
        return (JSONObject) parse;

    }


    /**
     * Wraps the stream in a reader for the charset and copies through a 4096-char buffer; neither
     * side is closed.
     */
    public static void copyStream(InputStream is, Writer output, String encoding) throws IOException
    {
        copy(new InputStreamReader(is,encoding),output,new char[4096]);

    }

    public static void copy(Reader is, Writer output, char[] blocks) throws IOException
    {

        while (true) {
            // read may fill only part of the buffer, so only the c chars it reports are written;
            // -1 marks the end.
            int c = is.read(blocks);
            if (-1 == c) break;
            output.write(blocks, 0, c);
        }

    }

    /**
     * Requests an orderly shutdown and waits up to delay. If tasks are still running, it
     * interrupts them with shutdownNow and waits up to delay again, so the call can block for
     * about twice delay. An InterruptedException ends the wait and is not rethrown.
     */
    public static void shutdownQuietly(ExecutorService service, long delay, TimeUnit unit)
    {
        if (service ==null) return;
        try {
            service.shutdown();
            boolean terminated = service.awaitTermination(delay, unit);

            if (!terminated) {
                service.shutdownNow();
                service.awaitTermination(delay, unit);
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Builds ContentValues from alternating String keys and values. Null values become putNull,
     * and String, byte[] and the listed boxed types go to the matching put overload. Any other
     * type throws RuntimeException, and a trailing key without a value is ignored.
     */
    public static ContentValues contentValuesOf(Object... keyValues)
    {

        ContentValues values = new ContentValues();
        String k = null;
        for (Object v:keyValues){
            if (k==null)
            {
                k=(String) v;
                continue;
            }else {
                if (v == null) {
                    values.putNull(k);
                } else if (v instanceof String) {
                    values.put(k, (String) v);
                } else if (v instanceof Integer) {
                    values.put(k, (Integer) v);
                } else if (v instanceof Float) {
                    values.put(k, (Float) v);

                } else if (v instanceof Long) {
                    values.put(k, (Long) v);
                } else if (v instanceof Double) {
                    values.put(k, (Double) v);
                } else if (v instanceof Boolean) {
                    values.put(k, (Boolean) v);
                } else if (v instanceof byte[]) {
                    values.put(k, (byte[]) v);
                } else if (v instanceof Short) {
                    values.put(k, (Short) v);
                } else if (v instanceof Byte) {
                    values.put(k, (Byte) v);
                } else {
                    throw new RuntimeException("not supported data type");
                }
            }
            // Resets so that the next argument is read as a key.
            k=null;
        }
        return values;

    }


    /**
     * Uses the same pairing as contentValuesOf to build string Properties; a trailing unpaired key
     * is ignored, and Properties, being a Hashtable, rejects a null value with
     * NullPointerException.
     */
    public static Properties propertiesOf(String... keyValues)
    {

        Properties values = new Properties();
        String k = null;
        for (String v:keyValues){
            if (k==null)
            {
                k=v;
                continue;
            }else {
                values.setProperty(k, v);
            }
            k=null;
        }
        return values;


    }

}
