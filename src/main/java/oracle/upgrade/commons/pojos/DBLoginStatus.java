package oracle.upgrade.commons.pojos;

/**
 * Login status of the database
 */
public enum  DBLoginStatus {
    ALLOWED, RESTRICTED;

    //For all the cases we do not detect the right value, we will assume the database cannot be used
    public static DBLoginStatus getLoginStatus(String loginStatus){
        if (loginStatus == null || loginStatus.equals(RESTRICTED.name()))
            return RESTRICTED;

        if (loginStatus.equals(ALLOWED.name()))
            return ALLOWED;

        return RESTRICTED;
    }
}
