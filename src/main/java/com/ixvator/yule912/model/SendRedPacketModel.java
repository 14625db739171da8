/*
 * Gson target for the data of a red-packet create response; the nested DataBean holds the packet
 * id and its description.
 */
package com.ixvator.yule912.model;

/**
 * 发红包接口返回的 data
 */
public class SendRedPacketModel {

    /**
     * Gson fills the fields by matching the JSON keys packet_id and packet_describe; a missing key
     * leaves the field null.
     */
    public static class DataBean {
        private String packet_id;
        private String packet_describe;

        public String getPacket_id() {
            return packet_id;
        }

        public String getPacket_describe() {
            return packet_describe;
        }
    }
}
