package by.pribevia.mybeltelecom.rest.models.requests;

/**
 * New password of a contract application; the body is the same as PwdContract's.
 */
public class ChangeContractPwd extends PwdContract {

    public ChangeContractPwd(String password) {
        super(password);
    }
}
