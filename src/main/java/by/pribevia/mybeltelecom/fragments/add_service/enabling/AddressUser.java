/*
 * Contract for an address entry that exposes an integer id and a display name.
 */
package by.pribevia.mybeltelecom.fragments.add_service.enabling;

public interface AddressUser {
    Integer getIdData();

    String getNameData();
}
