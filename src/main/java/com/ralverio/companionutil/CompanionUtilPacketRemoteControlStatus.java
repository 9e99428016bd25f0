package com.ralverio.companionutil;

/**
 * Remote control status, packet ID 28. The remote control handler writes the bytes of the packet it
 * is handed (command 19); the library builds none itself, so no layout is fixed here.
 */
public class CompanionUtilPacketRemoteControlStatus extends CompanionUtilPacket {
}
