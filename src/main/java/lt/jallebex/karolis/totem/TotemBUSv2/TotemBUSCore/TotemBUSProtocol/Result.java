/*
 * Outcomes of feeding one CAN frame to a reader; RECEIVED means a whole packet was decoded.
 */
package lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUSProtocol;

public enum Result {
    OK,
    RECEIVED,
    ERROR_PROTOCOL,
    ERROR_EXT_MISSING,
    ERROR_EXT_RECEIVED,
    ERROR_BUF_OVERFLOW,
    ERROR_DATA_OVERFLOW,
    ERROR_DATA_UNDERFLOW,
    ERROR_DATA_IN_USE,
    ERROR_COMPOUND,
    ERROR_BASIC
}
