// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.websphere.management;

public class AdminServiceFactory {

    private static AdminService adminService;

    /** Setup: the admin service of this process. */
    public static void setAdminService(AdminService service) {
        adminService = service;
    }

    public static AdminService getAdminService() {
        return adminService;
    }
}
