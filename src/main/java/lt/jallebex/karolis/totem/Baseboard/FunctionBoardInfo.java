/*
 * Plain holder for five integer identifiers, with no methods or constructor.
 */
package lt.jallebex.karolis.totem.Baseboard;

public class FunctionBoardInfo {
   int class_id;
   int subclass_id;
   int product_id;
   int device_id;
   int serial_id;
}
