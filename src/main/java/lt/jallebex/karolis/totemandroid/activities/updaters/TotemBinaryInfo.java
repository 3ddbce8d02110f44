/*
 * Plain holder of image metadata that the binary parsers fill field by field.
 */
package lt.jallebex.karolis.totemandroid.activities.updaters;

public class TotemBinaryInfo {
	int module_number;
	int content_type;
	int mcu_type;
	String date;
	int version;
	int min_version;
	int min_revision;
	int max_revision;
	int binary_size;
}
