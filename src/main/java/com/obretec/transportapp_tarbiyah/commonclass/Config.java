package com.obretec.transportapp_tarbiyah.commonclass;

public class Config {
    // Backend base URL, ends with "/"; the system property lets a run point the app at another server
    public static String ip = System.getProperty("transport.backend", "http://127.0.0.1:8080/");
    public static String DriverUploads = ip + "uploads/driver/";
    public static String Image = ip + "uploads/student/";
    public static String petty_invoice = ip + "uploads/petty_invoice/";
    // Prefix that opens a document URL in an online viewer
    public static String googleDocView = "https://docs.google.com/gview?embedded=true&url=";
    // Set once the bus, route and driver lists have been fetched in this process
    public static boolean isfirst = false;
}
