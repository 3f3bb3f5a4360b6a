/*
 * Plain holder for a discovered peer's display name and UDP source address.
 */
package com.renbetor.wifichatnew.Util;

import java.net.InetAddress;

public class Contact_Info_Class {

    public static class Contact_info {

        public String user_name;
        public InetAddress udp_adress;

    }

}
