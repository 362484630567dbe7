/*
 * Posts a SOAP XML body over HTTP and returns the status code, the WWW-Authenticate header and the
 * body text in a JSONObject, or null if anything throws. postRequestByContent resets
 * authenticationStr to empty first, so doPost sends no Authorization header on that path. The
 * private static helpers build an MD5 Digest Authorization value from a server challenge: genAuth
 * parses the challenge, genResponse combines the hashes, md5 hex-encodes them and generateCNonce
 * makes the client nonce.
 */
package com.brilarex.haserver.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class HttpWithAuthHandler {

	/**
	 * Value for the Authorization header; an empty string means the header is left out.
	 */
	private String authenticationStr = "";

	public HttpWithAuthHandler(){}

	/**
	 * Returns null if building the URL, connecting, writing or building the JSON throws. HTTP
	 * error statuses do not throw here; they come back under "code".
	 */
	public JSONObject postRequestByContent(String url, String action, String service, String body) {
		try {
			authenticationStr = "";
			Log.e("HttpWithAuthHandler", action + " / " + service);
            return doPost(url, action, service, body);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

    private JSONObject doPost(String url, String action, String service, String body) throws Exception{
        JSONObject result = null;
        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        // Connect and read are each limited to five seconds; a timeout throws, and
        // postRequestByContent turns that into null.
        con.setConnectTimeout(5000);
        con.setReadTimeout(5000);


        con.setRequestMethod("POST");
        con.setRequestProperty("Accept", "*/*");
        con.setRequestProperty("Accept-Encoding", "identity");
        con.setRequestProperty("Accept-Language", "en-US,en;q=0.8,ja;q=0.6,zh-TW;q=0.4,zh;q=0.2,zh-CN;q=0.2");
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.81 Safari/537.36");
        // SOAP 1.2 content type whose action parameter is built from service and action; for
        // example, "device" and "GetDeviceInformation" give a path ending
        // ver10/device/wsdl/GetDeviceInformation.
        con.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8; action=\"http://www.onvif.org/ver10/" + service + "/wsdl/" + action + "\"");
        // Counts UTF-8 bytes rather than characters so the length matches what is written; "é" is
        // one character but two bytes.
        con.setRequestProperty("Content-Length", "" + body.getBytes("UTF-8").length );
        if(!authenticationStr.contentEquals("")) con.setRequestProperty("Authorization",authenticationStr);
        // For POST only - START
        con.setDoOutput(true);
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());

        wr.write(body.getBytes("UTF-8"));
        wr.flush();
        wr.close();
        // For POST only - END

        // Response Code
        int responseCode = con.getResponseCode();

        StringBuffer response = new StringBuffer();

        // Read Response
        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == 400) {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
            }catch(Exception e){
                // For a 400 response getInputStream throws, so the body is read from the error
                // stream instead. Lines are joined without separators.
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                String inputLine;

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
            }
        }

        result = new JSONObject();
        // If the header is absent, the value is null, and JSONObject.put with null leaves "header"
        // out of the result.
        result.put("header", con.getHeaderField("WWW-Authenticate"));
        result.put("code", con.getResponseCode());
        result.put("result", response.toString());

        Log.e("HttpWithAuthHandler", "doPost: " + result.toString());

        return result;
    }



	/**
	 * Returns "" unless the challenge starts with "Digest " and its algorithm is md5, in any case.
	 * The text is split on commas, then each pair at its first "=", with surrounding quotes
	 * trimmed. Example: Digest realm="cam", nonce="ab12", algorithm=MD5, qop="auth" gives realm
	 * cam, nonce ab12, algorithm md5 and qop auth.
	 */
	private static String genAuth(String targetUrl, String challenge, String idStr, String pwStr){
		String result = "";

		try {
			if (challenge.startsWith("Digest ")) {
				String rest = challenge.substring(7);
				JSONObject authObj = new JSONObject();
				while (rest.length() > 0) {
					String pair = "";
					int index = rest.indexOf(",");
					if (index >= 0){
						pair = rest.substring(0, index);
						rest = rest.substring(index + 1);
					}else{
						pair = rest;
						rest = "";
					}

					index = pair.indexOf("=");
					if (index > 0) {
						String key = pair.substring(0, index).trim();
						String val = pair.substring(index + 1).trim();
						if (val.startsWith("\"")) val = val.substring(1).trim();
						if (val.endsWith("\"")) val = val.substring(0, val.length() - 1).trim();
						authObj.put(key,val);
					}
				}

				// Missing parameters default to "" so the getString calls below cannot throw.
				if(!authObj.has("realm")) authObj.put("realm", "");
				if(!authObj.has("nonce")) authObj.put("nonce", "");
				if(!authObj.has("algorithm")) authObj.put("algorithm", "");
				if(!authObj.has("qop")) authObj.put("qop", "");

				String uriStr = "";
				int si = targetUrl.indexOf("://");
				if (si > 0) {
					uriStr = targetUrl.substring(si + 3);
					si = uriStr.indexOf("/");
					if (si > 0) uriStr = uriStr.substring(si);
				}

				String realmStr = authObj.getString("realm").toLowerCase(Locale.ENGLISH);
				String nonceStr = authObj.getString("nonce").toLowerCase(Locale.ENGLISH);
				String algorithmStr = authObj.getString("algorithm").toLowerCase(Locale.ENGLISH);
				String qopStr = authObj.getString("qop").toLowerCase(Locale.ENGLISH);
				// The nonce count is fixed at the first use, paired with a new client nonce on
				// each call.
				String ncStr = "00000001";
				String cNonceStr = generateCNonce();

				if (algorithmStr.contentEquals("md5")) {
					String responseStr = genResponse(idStr, pwStr, uriStr, realmStr, nonceStr, qopStr, cNonceStr, ncStr);
					if(!responseStr.contentEquals("")) {
						StringBuilder sb = new StringBuilder(128);
						sb.append("Digest ");
						sb.append("username").append("=\"").append(idStr).append("\", ");
						sb.append("realm").append("=\"").append(realmStr).append("\", ");
						sb.append("nonce").append("=\"").append(nonceStr).append("\", ");
						sb.append("uri").append("=\"").append(uriStr).append("\", ");
						sb.append("qop").append("=").append(qopStr).append(", ");
						sb.append("nc").append("=").append(ncStr).append(", ");
						sb.append("cnonce").append("=\"").append(cNonceStr).append("\", ");
						sb.append("response").append("=\"").append(responseStr).append("\", ");
						sb.append("algorithm").append("=").append(algorithmStr).append("");

						result = sb.toString();
					}
				}
			}

		}catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Builds eight hex digits, each from 0 to f, so the client nonce is always eight characters
	 * long.
	 */
	private static String generateCNonce() {
		String s = "";
		int i = 0;
		while (i < 8) {
			Random r = new Random();
			int j = r.nextInt(16);
			s += Integer.toHexString(j);
			i += 1;
		}
		return s;
	}

	/**
	 * BigInteger drops leading zero digits, so the hex string is left-padded back to 32
	 * characters; a digest whose first byte is 0x0a would otherwise print as 31. getBytes uses the
	 * platform default charset.
	 */
	private static String md5(String str) throws Exception {
		MessageDigest m = MessageDigest.getInstance("MD5");
		m.update(str.getBytes());
		String hash = new BigInteger(1, m.digest()).toString(16);

		while (hash.length() < 32) {
			hash = "0" + hash;
		}
		return hash;
	}

	/**
	 * Computes MD5(MD5(user:realm:password):nonce:nc:cnonce:qop:MD5("POST":uri)). The method is
	 * fixed to POST to match doPost, and "" is returned if either inner hash is empty.
	 */
	private static String genResponse(String idStr, String pwStr, String uriStr, String realmStr, String nonceStr, String qopStr, String cNonceStr, String ncStr) throws Exception {
		String response = "";
		StringBuilder s = new StringBuilder(128);
		String a1, a2, sc;

		s.append(idStr);
		s.append(":");
		s.append(realmStr);
		s.append(":");
		s.append(pwStr);
		a1 = s.toString();

		s = new StringBuilder(128);
		s.append("POST");
		s.append(":");
		s.append(uriStr);
		a2 = s.toString();

		a1 = md5(a1);
		a2 = md5(a2);

		if (!a1.contentEquals("") && !a2.contentEquals("")) {

			s = new StringBuilder(128);
			s.append(a1);
			s.append(":");
			s.append(nonceStr);
			s.append(":");
			s.append(ncStr);
			s.append(":");
			s.append(cNonceStr);
			s.append(":");
			s.append(qopStr);
			s.append(":");
			s.append(a2);
			sc = s.toString();

			response = md5(sc);

		}

		return response;
	}

}
