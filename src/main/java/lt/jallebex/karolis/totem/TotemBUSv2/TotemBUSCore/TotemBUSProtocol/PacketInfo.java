/*
 * One decoded packet's sender and data; dataInUse blocks reuse until destroy clears it.
 */
package lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUSProtocol;

public class PacketInfo {
    short number = 0;
    short serial = 0;
    Data data = new Data();
    boolean isRequest = false;
    boolean dataInUse = false;

    public void destroy() {
        this.dataInUse = false;
    }
}
