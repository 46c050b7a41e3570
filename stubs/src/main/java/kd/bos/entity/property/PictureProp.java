// Stand-in for the host platform: a picture field (holds the picture's address).
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
}
