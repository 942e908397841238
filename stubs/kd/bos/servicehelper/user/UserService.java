/* Stand-in for the platform's UserService: the user service a FilterBuilder may consult; the stand-in's filters need nothing from it. */
package kd.bos.servicehelper.user;

public class UserService {
}
