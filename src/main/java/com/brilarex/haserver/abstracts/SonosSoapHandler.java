/*
 * Builds JSON descriptions of SOAP requests for a player's UPnP control services, and turns SOAP
 * response text back into short command and message pairs. Every send method hands postSoap a
 * fixed control path, service type, action name and argument XML, and gets back a JSON object for
 * some other code to send. Response text goes through getSoapFeedback, which uses feedbackSoap to
 * find the response element's name, namespace and inner XML, then parseContent to read named tags,
 * and builds a message whose fields are joined by "&#124;", the HTML entity for "|". The only
 * shared state is the compiled pattern, so no call order is needed.
 */
package com.brilarex.haserver.abstracts;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class SonosSoapHandler
{
    /**
     * Matches any single character outside the listed set; replaceAll("") with it deletes such
     * characters from browse titles and paths, so "My Song!" becomes "MySong", since the space and
     * "!" are not listed.
     */
    private static Pattern pattern = Pattern.compile("[^a-zA-Z.:/0-9\\-+=?#$%^&()*<>,;'\"]");
    // Send
    public static JSONObject repeatNormal() throws Exception
    {
        // Sets the play mode to NORMAL on instance 0; the player's reply is handled by no branch
        // of getSoapFeedback, so it yields null there.
        return postSoap("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport", "SetPlayMode", "<InstanceID>0</InstanceID><NewPlayMode>NORMAL</NewPlayMode>");
    }

    public static JSONObject repeatOne() throws Exception
    {
        return postSoap("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport", "SetPlayMode", "<InstanceID>0</InstanceID><NewPlayMode>REPEAT_ONE</NewPlayMode>");
    }

    public static JSONObject repeatAll() throws Exception
    {
        return postSoap("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport", "SetPlayMode", "<InstanceID>0</InstanceID><NewPlayMode>REPEAT_ALL</NewPlayMode>");
    }

    public static JSONObject getVolume() throws Exception
    {
        // Asks for the Master channel volume of instance 0; getSoapFeedback has no branch for
        // GetVolumeResponse, so that reply yields null.
        return postSoap("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl", "GetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel>");
    }

    public static JSONObject volume(String volume)throws Exception
    {
        // The volume text is placed into the XML unchanged, so "25" gives
        // <DesiredVolume>25</DesiredVolume>; the caller must pass a value the player accepts.
        return postSoap("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl", "SetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>" + volume + "</DesiredVolume>");
    }

    public static JSONObject seek() throws Exception
    {
        // A REL_TIME seek on instance 0; its SeekResponse is reported by getSoapFeedback as the
        // "seek" command.
        return postSoap("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport", "Seek", "<InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>[time]</Target>");
    }

    public static JSONObject next() throws Exception
    {
        return postSoap("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport", "Next", "<InstanceID>0</InstanceID>");
    }

    public static JSONObject play() throws Exception
    {
        return postSoap("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport", "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>");
    }

    public static JSONObject pause() throws Exception
    {
        return postSoap("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport", "Pause", "<InstanceID>0</InstanceID>");
    }

    public static JSONObject getPosition() throws Exception
    {
        return postSoap("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport", "GetPositionInfo", "<InstanceID>0</InstanceID>");
    }

    public static JSONObject enQueue() throws Exception
    {
        // Adds to the queue with EnqueueAsNext set to 1; the DIDL-Lite metadata is sent as escaped
        // XML text inside EnqueuedURIMetaData, which is why its angle brackets and quotes appear
        // as entities.
        return postSoap("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport", "AddURIToQueue", "<InstanceID>0</InstanceID><EnqueuedURI>x-file-cifs:[value]</EnqueuedURI><EnqueuedURIMetaData>&lt;DIDL-Lite xmlns:dc=&quot;http://purl.org/dc/elements/1.1/&quot; xmlns:upnp=&quot;urn:schemas-upnp-org:metadata-1-0/upnp/&quot; xmlns:r=&quot;urn:schemas-rinconnetworks-com:metadata-1-0/&quot; xmlns=&quot;urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/&quot;&gt;&lt;item id=&quot;S://ExtraMac/sonos2/%e6%8a%b1%e6%93%81%e9%80%99%e5%88%86%e9%90%98.mp3&quot; parentID=&quot;S://ExtraMac/sonos2&quot; restricted=&quot;true&quot;&gt;&lt;dc:title&gt;.mp3&lt;/dc:title&gt;&lt;upnp:class&gt;object.item.audioItem.musicTrack&lt;/upnp:class&gt;&lt;desc id=&quot;cdudn&quot; nameSpace=&quot;urn:schemas-rinconnetworks-com:metadata-1-0/&quot;&gt;RINCON_AssociatedZPUDN&lt;/desc&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;</EnqueuedURIMetaData><DesiredFirstTrackNumberEnqueued>0</DesiredFirstTrackNumberEnqueued><EnqueueAsNext>1</EnqueueAsNext>");
    }

    public static JSONObject clearQueue() throws Exception
    {
        // Sent to the Sonos Queue service rather than AVTransport, so its reply is matched in
        // getSoapFeedback by the urn:schemas-sonos-com:service:Queue prefix.
        return postSoap("/MediaRenderer/Queue/Control", "urn:schemas-sonos-com:service:Queue", "RemoveAllTracks", "<QueueID>0</QueueID><UpdateID>0</UpdateID>");
    }

    public static JSONObject sourceDirectory(String objectId) throws Exception
    {
        // The caller's id gets an "S:" prefix, and only the first 100 direct children from index 0
        // are asked for, with dc:title as the filter.
        return postSoap("/MediaServer/ContentDirectory/Control", "urn:schemas-upnp-org:service:ContentDirectory", "Browse", "<ObjectID>S:" + objectId + "</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>dc:title</Filter><StartingIndex>0</StartingIndex><RequestedCount>100</RequestedCount><SortCriteria></SortCriteria>");
    }

    public static JSONObject state() throws Exception
    {
        return postSoap("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport", "GetTransportInfo", "<InstanceID>0</InstanceID>");
    }

    public static JSONObject getQueue() throws Exception
    {
        // Browses queue 0 from index 0 for at most 100 entries; the reply is a BrowseResponse on
        // the Queue service, which getSoapFeedback turns into a "getqueue" message.
        return postSoap("/MediaRenderer/Queue/Control", "urn:schemas-sonos-com:service:Queue", "Browse", "<QueueID>0</QueueID><StartingIndex>0</StartingIndex><RequestedCount>100</RequestedCount>");
    }

    public static JSONObject playQueue(String track) throws Exception
    {
        // A TRACK_NR seek jumps to a queue position, so passing "3" puts <Target>3</Target> in the
        // request.
        return postSoap("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport", "Seek", "<InstanceID>0</InstanceID><Unit>TRACK_NR</Unit><Target>" + track + "</Target>");
    }

    // Builds the description of a SOAP POST request to the player.
    public static JSONObject postSoap(String path, String service_type, String action, String parameter) throws Exception
    {
        // Nothing is sent here: the request is only described, with keys protocol, path, header,
        // content, method and parameter.
        JSONObject ret = new JSONObject();
        JSONObject headers = new JSONObject();
        // The action is named with the service type and its version, as the envelope's u:
        // namespace below is.
        headers.put("SOAPAction", "\"" + service_type + ":1#" + action + "\"");
        // The UTF-8 content type goes with the envelope body built below.
        headers.put("Content-Type", "text/xml; charset=\"utf-8\"");

        ret.put("protocol", "soap");
        ret.put("path", path);
        ret.put("header", headers);
        // The parameter XML is inserted verbatim between the action's opening and closing u: tags;
        // for play() this gives <u:Play
        // xmlns:u="urn:schemas-upnp-org:service:AVTransport:1"><InstanceID>0</InstanceID><Speed>1</Speed></u:Play>.
        ret.put("content", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action + " xmlns:u=\"" + service_type + ":1\">" + parameter + "</u:" + action + "></s:Body></s:Envelope>");
        ret.put("method", "post");
        // An empty JSON object: all arguments already travel in the envelope body.
        ret.put("parameter", new JSONObject());
        return ret;
    }

    // Feedback
    private static JSONObject feedbackSoap(String content)
    {
        // Splits a SOAP response into its response element name, its u: namespace and the XML
        // inside it. Returns null when there is no body, and an empty object when the body's first
        // space comes too early to hold a "<u:" name.
        JSONObject ret = new JSONObject();
        int start = content.indexOf("<s:Body>");
        int end = content.indexOf("</s:Body>");
        if (start<0 || end<=start)
            return null;
        // Adding 8 skips the eight characters of "<s:Body>", so content starts at the response
        // element, as in "<u:PlayResponse xmlns:u=...".
        content = content.substring(start + 8, end);
        int half = content.indexOf(" ");
        if (half <= 4)
            return ret;
        // Characters 3 up to the first space drop the leading "<u:" and keep the element name,
        // e.g. "PlayResponse".
        String responseType = content.substring(3, half);
        String ending = "</u:" + responseType + ">";
        start = content.indexOf("xmlns:u=\"");
        // Adding 9 skips the nine characters of xmlns:u=" so the namespace runs from here to the
        // next double quote.
        half = start + 9;
        end = content.indexOf("\"", half);
        String serviceType = content.substring(half, end);
        try
        {
            ret.put("response_type", responseType);
            ret.put("service_type", serviceType);
            // Content:
            start = content.indexOf(">", start) + 1;
            end = content.indexOf(ending, start);
            // If the closing tag is missing, substring throws and is caught here, leaving
            // response_type and service_type without content; getSoapFeedback's later read of
            // content then throws and it returns null.
            ret.put("content", content.substring(start, end));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * For each keyword, takes the text between the first <keyword> and the first </keyword>;
     * absent or misordered tags are skipped, so the result holds only the keywords found. Returns
     * null only if an exception is caught.
     */
    private static JSONObject parseContent(String content, String[] keyword)
    {
        try
        {
            JSONObject parameters = new JSONObject();
            for (int i=0;i<keyword.length;i++)
            {
                int starti = content.indexOf("<" + keyword[i] + ">");
                int endi = content.indexOf("</" + keyword[i] + ">");
                if (starti<0 || endi<=starti)
                    continue;
                // Adding the keyword length plus 2 skips "<", the name and ">", so
                // "<Track>3</Track>" gives "3".
                parameters.put(keyword[i], content.substring(starti+keyword[i].length()+2, endi));
            }
            return parameters;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    // Sonos only
    // This one is a command:value pair. The value is a message which is different from the original string
    // Returns null when the response is not recognised
    public static JSONObject getSoapFeedback(String content)
    {
        // Each branch below fills cmd and msg for one kind of response, matched by the element
        // name and the namespace prefix; an unmatched response, or an exception caught along the
        // way, leaves ret empty, and the check at the end turns that into null.
        JSONObject ret = new JSONObject();
        JSONObject soap = feedbackSoap(content);
        if (soap == null)
            return null;
        try
        {
            // The namespace is tested with startsWith because it carries a version suffix such as
            // ":1".
            if (soap.getString("response_type").contentEquals("GetPositionInfoResponse") && soap.getString("service_type").startsWith("urn:schemas-upnp-org:service:AVTransport"))
            {
                // The order of these keywords fixes the field order in the message; indexes 1 and
                // 2 are the two time values.
                String[] keyword = new String[]{"Track", "RelTime", "TrackDuration"};
                JSONObject parameters = parseContent(soap.getString("content"), keyword);
                if (parameters == null)
                    return null;
                String result = "position";
                for (int j=0;j<keyword.length;j++)
                {
                    // The separator is added before the missing-key check, so an absent tag still
                    // leaves an empty field and later fields keep their positions.
                    result += "&#124;";
                    if (!parameters.has(keyword[j]))
                        continue;
                    if (j == 1 || j == 2)
                    {
                        // Convert h:m:s to seconds
                        String[] ts = parameters.getString(keyword[j]).split(":");
                        // Only three-part values are converted, so RelTime "0:01:05" becomes
                        // 0*3600 + 1*60 + 5 = 65; any other shape leaves the field empty, and
                        // non-numeric parts throw NumberFormatException, caught below so the
                        // method returns null.
                        if (ts.length == 3)
                            result += (Integer.parseInt(ts[0]) * 60 * 60 + Integer.parseInt(ts[1]) * 60 + Integer.parseInt(ts[2]));
                    }
                    else
                    {
                        result += parameters.getString(keyword[j]);
                    }
                }
                // The message ends with the current time in whole seconds, e.g.
                // "position&#124;3&#124;65&#124;240&#124;<epoch seconds>", so a reader can tell
                // when the position was taken.
                result += "&#124;" + (System.currentTimeMillis()/1000);
                ret.put("cmd", "position");
                ret.put("msg", result);
            }
            else if (soap.getString("response_type").contentEquals("BrowseResponse") && soap.getString("service_type").startsWith("urn:schemas-upnp-org:service:ContentDirectory"))
            {
                String[] keyword = new String[]{"TotalMatches", "Result"};
                JSONObject parameters = parseContent(soap.getString("content"), keyword);
                if (parameters == null)
                    return null;
                // The message starts with "source_dir", then TotalMatches, then one title-and-type
                // pair per entry.
                String result = "source_dir";
                for (int j=0;j<keyword.length;j++)
                {
                    if (!parameters.has(keyword[j]))
                        continue;
                    if (j == 1)// Result (title & path)
                    {
                        String xml = parameters.getString(keyword[j]);
                        // Result holds escaped DIDL-Lite. Cutting after the first "&gt;" and
                        // before the last "&lt;" removes the DIDL-Lite wrapper tags.
                        int first = xml.indexOf("&gt;");
                        int second = xml.lastIndexOf("&lt;");
                        // Without both markers in order there is nothing to list, so only
                        // TotalMatches is kept.
                        if (first == -1 || second == -1 || second <= first)
                            continue;
                        xml = xml.substring(first + 4, second);
                        if (xml.indexOf("&lt;/container&gt;") >= 0)
                        {
                            // Splitting on each container's closing tag gives one segment per
                            // folder, plus any text after the last one.
                            String[] folder = xml.split("&lt;/container&gt;");
                            for (int i=0;i<folder.length;i++)
                            {
                                // result always starts with its prefix, so this test never fails
                                // and every segment starts with a separator.
                                if (!result.contentEquals("")) { result += "&#124;"; }
                                first = folder[i].indexOf("&lt;dc:title&gt;");
                                second = folder[i].indexOf("&lt;/dc:title&gt;");
                                if (first != -1 && second != -1 && second > first)
                                {
                                    // Strip characters outside the allowed set
                                    folder[i] = pattern.matcher(folder[i].substring(first + 16, second).trim()).replaceAll("");
                                    if (folder[i].length() > 0)
                                    {
                                        result += folder[i];
                                    }
                                }
                                // Each segment adds "dir" whether or not it had a title, so a
                                // segment without a title gives an empty name field.
                                result += "&#124;dir";
                            }
                        }
                        if (xml.indexOf("&lt;/item&gt;") >= 0)
                        {
                            String[] file = xml.split("&lt;/item&gt;");
                            for (int i=0;i<file.length;i++)
                            {
                                if (!result.contentEquals("")) { result += "&#124;"; }
                                // Files are found by their x-file-cifs res value. The 16
                                // characters of "&gt;x-file-cifs:" are dropped, so the path keeps
                                // no scheme prefix.
                                first = file[i].indexOf("&gt;x-file-cifs:");
                                // The search for the closing res tag starts after the prefix, so
                                // it finds the end of this same value.
                                second = file[i].indexOf("&lt;/res&gt;", first + 16);
                                if (first != -1 && second != -1 && second > first)
                                {
                                    file[i] = file[i].substring(first + 16, second).trim();
                                    file[i] = pattern.matcher(file[i]).replaceAll("");
                                    if (file[i].length() > 0)
                                    {
                                        result += file[i];
                                    }
                                }
                                // Entry type marker
                                result += "&#124;file";
                            }
                        }
                    }
                    else
                    {
                        // Index 0, TotalMatches, is appended as a plain field before the entries.
                        result += "&#124;" + parameters.getString(keyword[j]);
                    }
                }
                ret.put("cmd", "source_dir");
                ret.put("msg", result);
            }
            else if (soap.getString("response_type").contentEquals("BrowseResponse") && soap.getString("service_type").startsWith("urn:schemas-sonos-com:service:Queue"))
            {
                // Queue replies are read like directory replies, but only items are listed.
                String[] keyword = new String[]{"TotalMatches", "Result"};
                JSONObject parameters = parseContent(soap.getString("content"), keyword);
                if (parameters == null)
                    return null;
                String result = "getqueue";
                for (int j=0;j<keyword.length;j++)
                {
                    if (!parameters.has(keyword[j]))
                        continue;
                    if (j == 1)// Result (title & path)
                    {
                        String xml = parameters.getString(keyword[j]);
                        int first = xml.indexOf("&gt;");
                        int second = xml.lastIndexOf("&lt;");
                        if (first == -1 || second == -1 || second <= first)
                            continue;
                        // The cut after the first "&gt;" and before the last "&lt;" removes the
                        // DIDL-Lite wrapper as in the source_dir branch.
                        xml = xml.substring(first + 4, second);

                        if (xml.indexOf("&lt;/item&gt;") >= 0)
                        {
                            String[] file = xml.split("&lt;/item&gt;");
                            for (int i=0;i<file.length;i++)
                            {
                                // Unlike source_dir, no type marker follows each path, so the
                                // message is "getqueue", TotalMatches, then one field per item,
                                // for example
                                // "getqueue&#124;2&#124;//host/share/a.mp3&#124;//host/share/b.mp3".
                                if (!result.contentEquals("")) { result += "&#124;"; }
                                first = file[i].indexOf("&gt;x-file-cifs:");
                                second = file[i].indexOf("&lt;/res&gt;", first + 16);
                                if (first != -1 && second != -1 && second > first)
                                {
                                    file[i] = file[i].substring(first + 16, second).trim();
                                    file[i] = pattern.matcher(file[i]).replaceAll("");
                                    if (file[i].length() > 0)
                                    {
                                        result += file[i];
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        result += "&#124;" + parameters.getString(keyword[j]);
                    }
                }
                ret.put("cmd", "getqueue");
                ret.put("msg", result);
            }
            else if ((soap.getString("response_type").contentEquals("GetTransportInfoResponse") || soap.getString("response_type").contentEquals("PlayResponse") || soap.getString("response_type").contentEquals("PauseResponse")) && soap.getString("service_type").startsWith("urn:schemas-upnp-org:service:AVTransport"))
            {
                // Three response types share this branch and all give only "play" or "pause".
                String cmd = "";
                if (soap.getString("response_type").contentEquals("PlayResponse"))
                {
                    cmd = "play";
                }
                else if (soap.getString("response_type").contentEquals("PauseResponse"))
                {
                    cmd = "pause";
                }
                else
                {
                    String[] keyword = new String[]{"CurrentTransportState"};
                    JSONObject parameters = parseContent(soap.getString("content"), keyword);
                    if (parameters == null)
                        return null;
                    // Only the exact state PLAYING counts as playing; any other state, or a
                    // missing CurrentTransportState tag, is reported as pause.
                    if (parameters.has(keyword[0]) && parameters.getString(keyword[0]).contentEquals("PLAYING"))
                    {
                        cmd = "play";
                    }
                    else
                    {
                        cmd = "pause";
                    }
                }
                ret.put("cmd", cmd);
                // These replies carry no data, so the message repeats the command.
                ret.put("msg", cmd);
            }
            else if (soap.getString("response_type").contentEquals("AddURIToQueueResponse") && soap.getString("service_type").startsWith("urn:schemas-upnp-org:service:AVTransport"))
            {
                // Acknowledgements like this one only echo a command name; the response's contents
                // are not read.
                ret.put("cmd", "enqueue");
                ret.put("msg", "enqueue");
            }
            else if (soap.getString("response_type").contentEquals("RemoveAllTracksResponse") && soap.getString("service_type").startsWith("urn:schemas-sonos-com:service:Queue"))
            {
                ret.put("cmd", "clearqueue");
                ret.put("msg", "clearqueue");
            }
            else if (soap.getString("response_type").contentEquals("SeekResponse") && soap.getString("service_type").startsWith("urn:schemas-upnp-org:service:AVTransport"))
            {
                ret.put("cmd", "seek");
                ret.put("msg", "seek");
            }
            else if (soap.getString("response_type").contentEquals("NextResponse") && soap.getString("service_type").startsWith("urn:schemas-upnp-org:service:AVTransport"))
            {
                ret.put("cmd", "next");
                ret.put("msg", "next");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // An empty ret means no branch matched or the work above threw, and callers receive null
        // for both.
        if (ret.length() == 0)
            return null;
        return ret;
    }
}
