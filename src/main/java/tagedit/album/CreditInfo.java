/*
 * Plain record of one credited party's identity and classification fields.
 */
package tagedit.album;

public class CreditInfo {
    public long id;
    public String name;
    public String sortName;
    public String type;
    public String country;
}
