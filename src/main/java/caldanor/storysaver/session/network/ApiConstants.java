package caldanor.storysaver.session.network;

public class ApiConstants {

    // The API answers requests that come as from its Android app
    public static final String USER_AGENT = "Instagram 10.26.0 Android (23/6.0.1; 640dpi; 1440x2560; samsung; SM-G935F; hero2lte; samsungexynos8890; en_US)";
}
