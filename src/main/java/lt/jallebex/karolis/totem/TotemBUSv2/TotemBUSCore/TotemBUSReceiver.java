package lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore;

/**
 * Decoded messages arrive through one callback; outgoing CAN frames leave through the other.
 */
public interface TotemBUSReceiver {

    void onTotemBUS(TotemBUS.Message msg);

    void onTotemBUSTransmit(int canId, byte[] data, int len);

}
