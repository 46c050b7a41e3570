// Stand-in for the host platform: a picture field in designer metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.PictureProp;

public class PictureField extends Field<PictureProp> {

    public PictureField() {
    }
}
