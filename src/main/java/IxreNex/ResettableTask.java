/*
 * ASN decoder with strict tag checking off that adopts the read tag when decoding completes.
 */
package IxreNex;

class ResettableTask extends AsnDecoder {
    public ResettableTask() {
        strictTagCheck = false;
    }

    @Override
    protected void onComplete() {
        adoptReadTag();
    }
}
