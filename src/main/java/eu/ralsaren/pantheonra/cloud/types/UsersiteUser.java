/*
 * User record with snake_case fields; user_id is a boxed Long, so it can be null.
 */
package eu.ralsaren.pantheonra.cloud.types;

public class UsersiteUser {

    public Long user_id;
    public String user_uid;
    public String user_name;
    public String alternate_user_name;
    public String name;
    public String middle_name;
    public String last_name;
    public String shown_name;
    public String password;
    public String email;
    public String serial;

}
