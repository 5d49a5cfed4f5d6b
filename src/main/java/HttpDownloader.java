import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpDownloader extends Thread {

    public String url;
    GameListener listener;
    public static final byte STATUS_IDLE = 0;
    public static final byte STATUS_DONE = 1;
    public static final byte STATUS_PROGRESS = 2;
    public static final byte STATUS_ERROR = 3;
    /** 错误码 */
    public static final byte ERROR_CODE = 101;
    private int percent;
    public byte[] data;
    private boolean cancelled;
    private int bytesRead;

    /** 多线程待后台取数据 */
    public void load(String url) {
        try {
            this.url = encodeUrl(url);
            System.out.println(this.url);
        } catch (Exception e) {
        }

        this.percent = 0;
        new Thread(this).start();
    }

    public static String encodeUrl(String str) {
        char[] chars = new char[str.length()];
        str.getChars(0, str.length(), chars, 0);
        StringBuffer encodeStr = new StringBuffer();
        for (int i = 0; i < chars.length && chars[i] != '\u0000'; ++i) {
            if (chars[i] < 128) {
                encodeStr.append(chars[i]);
            } else {
                if (chars[i] < 2048) {
                    encodeStr.append("%").append(Integer.toHexString((chars[i] >> 6 & 31) | 192));
                    encodeStr.append("%").append(Integer.toHexString(chars[i] & '?' | 128));
                    continue;
                }
                if (chars[i] < 65536) {
                    encodeStr.append("%").append(Integer.toHexString((chars[i] >> 12 & 15) | 224));
                    encodeStr.append("%").append(Integer.toHexString((chars[i] >> 6 & 63) | 128));
                    encodeStr.append("%").append(Integer.toHexString(chars[i] & '?' | 128));
                    continue;
                }
                if (chars[i] < 2097152) {
                    encodeStr.append("%").append(Integer.toHexString((chars[i] >> 18 & 7) | 248));
                    encodeStr.append("%").append(Integer.toHexString((chars[i] >> 12 & 63) | 128));
                    encodeStr.append("%").append(Integer.toHexString((chars[i] >> 6 & 63) | 128));
                    encodeStr.append("%").append(Integer.toHexString(chars[i] & '?' | 128));
                    continue;
                }
            }
        }
        return encodeStr.toString();
    }

    /** 参数值中的 ASCII 特殊字符（& = # % + 空格等）编码为 %XX，其余字符由 encodeUrl 编码 */
    public static String encodeParam(String value) {
        StringBuffer encodeStr = new StringBuffer();
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            if (c < 128 && !(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.~".indexOf(c) >= 0)) {
                encodeStr.append(c < 16 ? "%0" : "%").append(Integer.toHexString(c));
            } else {
                encodeStr.append(c);
            }
        }
        return encodeStr.toString();
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return this.percent;
    }

    public void run() {
        try {
            fetch(this.url);
        } catch (IOException ex) {
        }
    }

    public void fetch(String url) throws IOException {
        HttpConnection httpConn = null;
        InputStream inputStream = null;
        this.notifyStatus(STATUS_IDLE, 0);
        this.percent = 0;
        try {
            //设置http 连接
            httpConn = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            if (GameMidlet.gameEngine.serverIndex == 0) {
                httpConn.setRequestProperty("X-Online-Host", "wap.game.example:8080");
            } else {
                httpConn.setRequestProperty("Connection", "Close");
                httpConn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                httpConn.setRequestProperty("Accept_language", "zh-cn");
            }
            inputStream = httpConn.openInputStream();
            int len = (int) httpConn.getLength();
            // Without a declared length the body is read to its end, the buffer growing as needed.
            if (len == -1) {
                len = Integer.MAX_VALUE;
            }
            this.data = new byte[len < 1024 ? len : 1024];

            int pos = 0;
            this.bytesRead = 0;

            int nextByte;
            // 读取服务器返回数据
            // A status other than OK enters the loop even with an empty body, so the check below
            // reports it.
            while ((nextByte = inputStream.read()) != -1 || httpConn.getResponseCode() != HttpConnection.HTTP_OK) {
                //响应不成功，直接返回
                if (httpConn.getResponseCode() != HttpConnection.HTTP_OK) {
                    inputStream.close();
                    httpConn.close();
                    this.data = null;
                    System.gc();
                    notifyStatus(STATUS_ERROR, ERROR_CODE);
                    return;
                }

                bytesRead++;
                if (pos >= this.data.length) {
                    this.data = resize(this.data, Math.min(len, this.data.length * 2));
                }
                this.data[pos] = (byte) nextByte;
                pos++;
                if (pos >= len || cancelled) {
                    break;
                }
                if (pos * 100 / len != this.percent) {
                    this.percent = pos * 100 / len;
                    notifyStatus(STATUS_PROGRESS, pos * 100 / len);
                }
            }
            if (pos < this.data.length) {
                this.data = resize(this.data, pos);
            }
            this.percent = 100;
            this.notifyStatus(STATUS_PROGRESS, this.percent);
            this.notifyStatus(STATUS_DONE, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
            notifyStatus(STATUS_ERROR, ERROR_CODE);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            } else {
                notifyStatus(STATUS_ERROR, ERROR_CODE);
            }
            if (httpConn != null) {
                httpConn.close();
            } else {
                notifyStatus(STATUS_ERROR, ERROR_CODE);
            }
            System.gc();
        }
    }

    private static byte[] resize(byte[] buffer, int size) {
        byte[] result = new byte[size];
        System.arraycopy(buffer, 0, result, 0, Math.min(buffer.length, size));
        return result;
    }

    public String getText() {
        String text = new String(GameScreen.decodeUtf(this.data, 0, this.bytesRead));
        return text.trim();
    }

    protected final void notifyStatus(int statusCode, int result) {
        if (listener != null) {
            listener.onEvent(statusCode, result);
        }
    }

    public String getData() {
        return new String(this.data);
    }

    public void setListener(GameListener listener) {
        this.listener = listener;
    }
}
