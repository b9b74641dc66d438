/*
 * The user-profile table under the name UserInfoActivity uses: user.LocalDataStore does the job
 * with the same members.
 */
package data;

import user.LocalDataStore;

public class UserDaoIm extends LocalDataStore {
}
