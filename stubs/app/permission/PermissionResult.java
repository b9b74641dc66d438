// Stand-in for the RxPermissions library's Permission: one permission's state.
package permission;

public class PermissionResult {
    public String name;
    public boolean granted;
    public boolean shouldShowRationale;
}
