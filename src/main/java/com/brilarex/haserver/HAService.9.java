package com.brilarex.haserver;
import android.app.Service;
import android.text.Html;
import com.brilarex.haserver.abstracts.SonosSoapHandler;
import com.brilarex.haserver.components.GWListener;
import com.brilarex.haserver.utils.Fun;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONArray;
import org.json.JSONObject;

public class HAService extends Service {

    private GWListener ls_gw;

    /**
     * Matches str against a pattern that uses % as a wildcard at its ends. %x% means contains, %x
     * means ends with, and x% means starts with. Hex inputs are decoded to text first. An empty
     * value, or a pattern with no %, never matches.
     */
    private boolean isMatchPercent(boolean isHex, String str, String percent) {

        String ct = str, ctPer = percent;

        if (isHex) {

            ct = new String(Fun.hexToByte(str)).trim();

            // Unlike str, the pattern is not trimmed, so spaces inside the pattern still count in
            // the match.
            ctPer = new String(Fun.hexToByte(percent));

        } else {

            ct = str.trim();

        }

        if (!ct.contentEquals("") && !ctPer.contentEquals("")) {

            if (ctPer.contains("%")) {

                if (ctPer.startsWith("%") && ctPer.endsWith("%")) {

                    // Every % is removed, not just the ones at the ends, so a % in the middle of
                    // the pattern is dropped as well.
                    return ct.contains(ctPer.replace("%", ""));

                } else if (ctPer.startsWith("%")) {

                    return ct.endsWith(ctPer.replace("%", ""));

                } else if (ctPer.endsWith("%")) {

                    return ct.startsWith(ctPer.replace("%", ""));

                }

            }

        }


        return false;

    }

    private String modbusMsg(String funCode, String regAddress, String msg) {

        String r = msg;

        if (funCode.contentEquals("float")) {

            String[] msgs = msg.split("\\|");

            if (msgs.length == 3) {

                int numberFloat = Integer.parseInt(msgs[2]);

                byte[] bytes = new byte[4];

                // Packs the parsed int into four bytes, most significant first, then reads them
                // back as a little-endian float, so the byte order is reversed before decoding.
                // For example, a raw value of 0x0000803F reads as 1.0f.
                bytes[0] = (byte) (numberFloat >> 24 & 0xFF);
                bytes[1] = (byte) (numberFloat >> 16 & 0xFF);
                bytes[2] = (byte) (numberFloat >> 8 & 0xFF);
                bytes[3] = (byte) (numberFloat & 0xFF);

                ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

                float f = buffer.getFloat();

                // Any value below 0.000001, negatives included, becomes 0, so this path never
                // reports a negative float.
                if (f < 0.000001) f = 0;

                // Scaling up by a million and back down gives the printed string a plain decimal
                // form; the abs has no effect on the sign after the clamp above.
                String sr = "" + Math.abs(f * 1000000) / 1000000;

                r = "" + msgs[0] + "|" + msgs[1] + "|" + sr;

            }

        } else if (funCode.contentEquals("bit")) {

            String[] msgs = msg.split("\\|");

            if (msgs.length == 3) {

                int numberInt = Integer.parseInt(msgs[2]);

                // The register address is the bit position to pick out. Positions above 31 fall
                // back to bit 0, so the shift stays inside an int.
                int bit = Integer.parseInt(regAddress);

                if (bit > 31) {

                    bit = 0;

                }

                String bitStr = "" + ((numberInt >> bit) & 0x01);

                r = "" + msgs[0] + "|" + msgs[1] + "|" + bitStr;

            }

        } else if (funCode.contentEquals("unsigned_int")) {

            String[] msgs = msg.split("\\|");

            if (msgs.length == 3) {

                // Integer.parseInt still limits the input to the signed int range. Only after that
                // is the value widened to long, which keeps the sign.
                long numberInt = Integer.parseInt(msgs[2]);

                // The low 31 bits are kept as a positive long, and the sign bit is added back
                // below as 2^31. For example, an input of -1 gives 2147483647 + 2147483648 =
                // 4294967295.
                long us_int = 2147483647 & numberInt;

                long ph = ((numberInt >> 31) & 0x01);

                if (ph == 1) {

                    ph = 1;
                    ph <<= 31;

                } else {

                    ph = 0;

                }

                r = "" + msgs[0] + "|" + msgs[1] + "|" + (ph + us_int);

            }

        }


        return r;

    }

    /**
     * Handles hex content of the form split(sep;n;expected). The feedback is split on sep, empty
     * pieces are skipped, and the n-th remaining piece (counting from 1) is compared, trimmed,
     * with expected.
     */
    private boolean isFunMatch(boolean isHex, JSONObject device, String content, String feedback) {

        if (isHex) {

            try {

                String cont = new String(Fun.hexToByte(content));

                String feed = new String(Fun.hexToByte(feedback));

                if (cont.startsWith("split(") && cont.endsWith(")")) {

                    cont = cont.substring(6);

                    cont = cont.substring(0, cont.length() - 1);

                    String[] set = cont.split(";");

                    if (set.length == 3 && !set[0].contentEquals("")) {

                        // The separator is used as a regular expression, so characters such as |
                        // or . need escaping in the stored content.
                        String[] sub = feed.split(set[0]);

                        int index = -1;

                        try {

                            index = Integer.parseInt(set[1]);

                            // Converts the 1-based position to a 0-based index. If the position
                            // fails to parse, index stays at -1 and nothing matches.
                            index--;

                        } catch (Exception ide) {

                            ide.printStackTrace();

                        }

                        int ii = 0;

                        for (int i = 0; i < sub.length; i++) {

                            if (!sub[i].contentEquals("")) {

                                if (ii == index) {

                                    if (set[2].trim().contentEquals(sub[i].trim())) {

                                        return true;

                                    }

                                }

                                ii++;

                            }

                        }

                    }

                }

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        return false;

    }


    // YeeLight Part

    private String simplifyYeeLightCmd(String cmd) {

        try {

            String[] cmds = cmd.split("\\|");

            // Drops trailing commas from the last |-separated field only. For example, a|1,2,,
            // becomes a|1,2. The fields are then joined back with |.
            int length = cmds[cmds.length - 1].length() - 1;

            for (int i = length; i >= 0; i--) {

                if (cmds[cmds.length - 1].charAt(i) == ',') {

                    cmds[cmds.length - 1] = cmds[cmds.length - 1].substring(0, i);

                } else {

                    break;

                }

            }

            String r = "";

            for (int i = 0; i < cmds.length; i++) {

                if (i > 0) {

                    r += "|";

                }

                r += "" + cmds[i];

            }

            return r;

        } catch (Exception e) {

            e.printStackTrace();

            return cmd;

        }

    }

    private void soapFeedback(int gatewayid, JSONArray array, String feedback) {

        JSONObject fs = SonosSoapHandler.getSoapFeedback(feedback);

        if (fs == null) {

            return;

        }

        try {

            for (int i = 0; i < array.length(); i++) {

                // A command matches when the stored feedback_hex contains the cmd from the SOAP
                // reply. A trigger entry runs the device control; any other entry forwards the
                // reply msg as feedback.
                if (array.getJSONObject(i).getString("feedback_hex").contains(fs.getString("cmd"))) {

                    if (array.getJSONObject(i).getJSONObject("param_pairs").getString("gp").contentEquals("trigger")) {

                        controlDevice("" + gatewayid,
                                array.getJSONObject(i).getJSONObject("param_pairs").getString("gp"),
                                array.getJSONObject(i).getString("id"),
                                array.getJSONObject(i).getString("code"),
                                "0");

                    } else {

                        ls_gw.sendCommand("FB",

                                new String[]{

                                        "device", "" + gatewayid,

                                        array.getJSONObject(i).getJSONObject("param_pairs").getString("gp"),

                                        array.getJSONObject(i).getString("id"),

                                        fs.getString("msg")

                                });

                    }

                }

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Extracts the part of the feedback that sits where valueLine appears in the pattern. The
     * result is the whole feedback, the text before or after a fixed suffix or prefix, or the text
     * between a prefix and a suffix. A mismatch gives an empty string. In hex mode valueLine is
     * compared in its hex form.
     */
    private String getFeedbackStringValue(boolean isHex, JSONObject feedback_pairs, String fbPattern, String feedback, String valueLine) {

        try {

            if (isHex) {

                valueLine = Fun.bytesToHex(valueLine.getBytes());

            }

            if (fbPattern.contains(valueLine)) {

                if (fbPattern.contentEquals(valueLine)) {

                    return feedback;

                } else if (fbPattern.startsWith(valueLine)) {

                    // replace removes every occurrence of valueLine, so a pattern that contains it
                    // twice leaves a wrong remainder.
                    String cl = fbPattern.replace(valueLine, "");

                    if (!feedback.endsWith(cl)) {

                        return "";

                    }

                    return feedback.replace(cl, "");

                } else if (fbPattern.endsWith(valueLine)) {

                    String cl = fbPattern.replace(valueLine, "");

                    if (!feedback.startsWith(cl)) {

                        return "";

                    }

                    return feedback.replace(cl, "");

                } else {

                    // The brackets are escaped so that [value] is split on as literal text and not
                    // read as a regex character class.
                    valueLine = valueLine.replace("[", "\\[");

                    valueLine = valueLine.replace("]", "\\]");

                    String[] pattern = fbPattern.split(valueLine);

                    // If nothing follows valueLine, split drops the trailing empty piece, and
                    // pattern[1] then throws. The catch below turns that into an empty string.
                    if (feedback.startsWith(pattern[0]) && feedback.endsWith(pattern[1])) {

                        String ystr = feedback.substring(pattern[0].length(), feedback.length() - pattern[1].length());

                        return ystr;

                    } else {

                        return "";

                    }

                }

            }

        } catch (Exception e) {

            e.printStackTrace();

            return "";

        }

        return "";

    }

    /**
     * Returns the feedback value scaled to a 0..1 fraction of the range from min to max. When
     * there is no [value] in the pattern, it falls back to the on and off values if the feedback
     * matches control 0 or control 1. Float.MIN_VALUE marks that no value was found.
     */
    private float getFeedbackValue(boolean isHex, JSONObject device, JSONObject propertyPair, String feedbackPair, String feedback) {

        String valueOr = getFeedbackStringValue(isHex, propertyPair, feedbackPair, feedback, "[value]");

        if (valueOr.contentEquals("")) {

            try {

                if (propertyPair.getJSONObject("param_pairs").has("on")
                        && isMatchFeedback(isHex, device.getJSONArray("control").getJSONObject(0), feedback)) {

                    valueOr = propertyPair.getJSONObject("param_pairs").getString("on");

                    if (!isHex) {

                        // Non-hex on and off values are converted to hex here. This path then
                        // relies on the format checks below deciding how they are parsed.
                        valueOr = Fun.bytesToHex(valueOr.getBytes());

                    }

                } else if (propertyPair.getJSONObject("param_pairs").has("off")
                        && isMatchFeedback(isHex, device.getJSONArray("control").getJSONObject(1), feedback)) {

                    valueOr = propertyPair.getJSONObject("param_pairs").getString("off");

                    if (!isHex) {

                        valueOr = Fun.bytesToHex(valueOr.getBytes());

                    }

                }

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        float one = Float.MIN_VALUE;

        if (!valueOr.contentEquals("")) {

            try {

                boolean isH = propertyPair.getJSONObject("param_pairs").has("format") &&

                        propertyPair.getJSONObject("param_pairs").getString("format").contentEquals("hex");

                // The device-level format applies whenever the property does not set hex itself.
                if (!isH && device.getString("format").contentEquals("hex")) {

                    isH = true;

                }

                if (isH) {

                    long value = Long.parseLong(valueOr, 16);

                    long max = Long.parseLong(propertyPair.getJSONObject("param_pairs").getString("max"), 16);

                    long min = Long.parseLong(propertyPair.getJSONObject("param_pairs").getString("min"), 16);

                    if (value > max) {

                        value = max;

                    }

                    if (value < min) {

                        value = min;

                    }

                    // Clamping keeps the result within 0..1. For example, with min 0x00, max 0x64
                    // and value 0x32, the result is 50/100 = 0.5. If max equals min the division
                    // gives NaN.
                    one = ((float) (value - min)) / ((float) (max - min));

                } else {

                    if (isHex) {

                        valueOr = new String(Fun.hexToByte(valueOr)).trim();

                    }

                    double value = valueOr.contentEquals("") ? 0 : Double.parseDouble(valueOr);

                    double max = propertyPair.getJSONObject("param_pairs").getDouble("max");

                    double min = propertyPair.getJSONObject("param_pairs").getDouble("min");

                    if (value > max) {

                        value = max;

                    }

                    if (value < min) {

                        value = min;

                    }

                    one = ((float) (value - min)) / ((float) (max - min));

                }

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        return one;

    }

    private boolean isMatchFeedback(boolean isHex, JSONObject control, String msg) {

        try {

            String fs = isHex ? "_hex" : "";

            // Compares msg with code_hex when isHex is false and with code when it is true, the
            // opposite of the suffix used for feedback below. Keep these two lookups in step with
            // the callers.
            String feedback = control.getString("code" + (isHex ? "" : "_hex"));

            if (feedback.contentEquals(msg)) {

                return true;

            }

            String feedbackBak = control.getString("feedback" + fs);

            // 7C is the hex form of |, so a hex feedback list is split on the encoded separator. A
            // split at an odd offset could break a byte pair.
            if (isHex && feedbackBak.indexOf("7C") >= 0) {

                String[] cs = feedbackBak.split("7C");

                for (int i = 0; i < cs.length; i++) {

                    if (cs[i].contentEquals(msg)) {

                        return true;

                    }

                }

            } else if (!isHex && feedbackBak.indexOf("|") >= 0) {

                String[] cs = feedbackBak.split("\\|");

                for (int i = 0; i < cs.length; i++) {

                    if (cs[i].contentEquals(msg)) {

                        return true;

                    }

                }

            } else {

                if (feedbackBak.contentEquals(msg)) {

                    return true;

                }

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        return false;

    }

    /**
     * A % at the outer edge of the pattern lets the feedback carry extra text around the value.
     * The feedback is cut to the text after the prefix and up to the suffix, then checked as an
     * exact status pattern with the % signs removed.
     */
    private String isFeedbackStatusLike(boolean isHex, JSONObject propertyPair, String pattern, String feedback) {

        if (isHex) {

            String pattern_Str = new String(Fun.hexToByte(pattern));

            if (!pattern_Str.contentEquals("")) {

                String feedback_Str = new String(Fun.hexToByte(feedback));

                String[] pl = pattern_Str.split("\\[value\\]");

                if (pl.length == 2) {   //Percent Sign %

                    String h = "";

                    if (pl[0].startsWith("%")) {

                        pl[0] = pl[0].replace("%", "");

                        int index = feedback_Str.indexOf(pl[0]);

                        // index > 0 skips a prefix found at position 0, so h stays empty and the
                        // feedback is left as it is.
                        if (index > 0) {

                            h = pl[0];

                            feedback_Str = feedback_Str.substring(index + h.length());

                        }

                    }

                    if (pl[1].endsWith("%")) {

                        pl[1] = pl[1].replace("%", "");

                        int index = feedback_Str.indexOf(pl[1]);

                        if (index > 0) {

                            feedback_Str = feedback_Str.substring(0, index + pl[1].length());

                        }

                    }

                    feedback_Str = (h + feedback_Str).trim();

                    return isFeedbackStatus(isHex, propertyPair,

                            Fun.bytesToHex(pattern_Str.replace("%", "").getBytes()),

                            Fun.bytesToHex(feedback_Str.getBytes()));

                }

            }

        } else {

            // The non-hex pattern may contain HTML entities, so it is decoded to plain text before
            // it is split.
            String pattern_Str = Html.fromHtml(pattern).toString();

            if (!pattern_Str.contentEquals("")) {

                String[] pl = pattern_Str.split("\\[value\\]");

                if (pl.length == 2) {   //Percent Sign %

                    String h = "";

                    if (pl[0].startsWith("%")) {

                        pl[0] = pl[0].replace("%", "");

                        int index = feedback.indexOf(pl[0]);

                        if (index > 0) {

                            h = pl[0];

                            feedback = feedback.substring(index + h.length());

                        }

                    }

                    if (pl[1].endsWith("%")) {

                        pl[1] = pl[1].replace("%", "");

                        int index = feedback.indexOf(pl[1]);

                        if (index > 0) {

                            feedback = feedback.substring(0, index + pl[1].length());

                        }

                    }

                    feedback = (h + feedback).trim();

                    return isFeedbackStatus(isHex, propertyPair,

                            pattern_Str.replace("%", ""),

                            feedback);

                }

            }

        }

        return isFeedbackStatus(isHex, propertyPair, pattern, feedback);

    }

    /**
     * Returns -1 when the feedback equals the pattern exactly. Otherwise it returns the value's
     * fraction of the range from min to max, clamped to 0..1. It returns an empty string when
     * there is no value, when the value cannot be parsed, or when the remapped value falls outside
     * gt or lt.
     */
    private String isFeedbackStatus(boolean isHex, JSONObject propertyPair, String pattern, String feedback) {

        if (feedback.contentEquals(pattern)) {

            return "-1"; // Feedback equals the pattern exactly

        }

        //Status Pattern

        String valueOr = getFeedbackStringValue(isHex, propertyPair, pattern, feedback, "[value]").trim();

        if (!valueOr.contentEquals("")) {

            try {

                // With no max or min set, the value is read as a 0..100 percentage.
                double max = 100;

                double min = 0;

                boolean isH = propertyPair.getJSONObject("param_pairs").has("format") &&

                        propertyPair.getJSONObject("param_pairs").getString("format").contentEquals("hex");

                double value = 0;

                boolean gt_null = true;
                double gt = 0;
                boolean lt_null = true;
                double lt = 0;

                if (isH) {

                    value = Long.parseLong(valueOr, 16);

                    if (propertyPair.getJSONObject("param_pairs").has("gt")) {

                        gt = Long.parseLong(propertyPair.getJSONObject("param_pairs").getString("gt"), 16);

                        gt_null = false;

                    }

                    if (propertyPair.getJSONObject("param_pairs").has("lt")) {

                        lt = Long.parseLong(propertyPair.getJSONObject("param_pairs").getString("lt"), 16);

                        lt_null = false;

                    }

                } else {

                    value = Double.parseDouble(isHex ? new String(Fun.hexToByte(valueOr)) : valueOr);

                    if (propertyPair.getJSONObject("param_pairs").has("gt")) {

                        gt = propertyPair.getJSONObject("param_pairs").getDouble("gt");

                        gt_null = false;

                    }

                    if (propertyPair.getJSONObject("param_pairs").has("lt")) {

                        lt = propertyPair.getJSONObject("param_pairs").getDouble("lt");

                        lt_null = false;

                    }

                }

                if (propertyPair.getJSONObject("param_pairs").has("max")) {

                    if (isH) {

                        max = Long.parseLong(propertyPair.getJSONObject("param_pairs").getString("max"), 16);

                    } else {

                        max = propertyPair.getJSONObject("param_pairs").getDouble("max");

                    }

                }

                if (propertyPair.getJSONObject("param_pairs").has("min")) {

                    if (isH) {

                        min = Long.parseLong(propertyPair.getJSONObject("param_pairs").getString("min"), 16);

                    } else {

                        min = propertyPair.getJSONObject("param_pairs").getDouble("min");

                    }

                }

                final float one = (float) ((value - min) / (max - min));

                float r = one;

                if (r > 1.0f) r = 1.0f;

                if (r < 0.0f) r = 0.0f;

                // Target range defaults to the source range
                double to_max = max;

                double to_min = min;

                if (propertyPair.getJSONObject("param_pairs").has("to_max")) {

                    if (isH) {

                        to_max = Long.parseLong(propertyPair.getJSONObject("param_pairs").getString("to_max"), 16);

                    } else {

                        to_max = propertyPair.getJSONObject("param_pairs").getDouble("to_max");

                    }

                }

                if (propertyPair.getJSONObject("param_pairs").has("to_min")) {

                    if (isH) {

                        to_min = Long.parseLong(propertyPair.getJSONObject("param_pairs").getString("to_min"), 16);

                    } else {

                        to_min = propertyPair.getJSONObject("param_pairs").getDouble("to_min");

                    }

                }

                // The gt and lt limits are checked against the value remapped to the range from
                // to_min to to_max and rounded to 4 places, not against the raw value. For
                // example, with a value of 50 on the range 0..100 and a target range of 0..255,
                // cvalue is 127.5.
                double cvalue = to_min + (to_max - to_min) * r;

                cvalue = ((double) Math.round(cvalue * 10000)) / 10000;

                if (!gt_null) {

                    if (cvalue < gt) {

                        return "";

                    }

                }

                if (!lt_null) {

                    if (cvalue > lt) {

                        return "";

                    }

                }

                return "" + r;

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        return "";

    }

}
