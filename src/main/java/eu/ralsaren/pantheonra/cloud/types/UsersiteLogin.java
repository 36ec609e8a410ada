/*
 * Holds the same user fields as UsersiteUser, named here in PascalCase, with the user id as a
 * boxed Long.
 */
package eu.ralsaren.pantheonra.cloud.types;

public class UsersiteLogin {

    public Long UserId;
    public String UserUid;
    public String UserName;
    public String AlternateUsername;
    public String Name;
    public String MiddleName;
    public String LastName;
    public String ShownName;
    public String Password;
    public String Email;
    public String Serial;

}
