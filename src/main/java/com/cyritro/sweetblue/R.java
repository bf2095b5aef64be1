package com.cyritro.sweetblue;

public final class R
{
    private R() {}

    public static final class string
    {
        public static final int sweetblue_version 								= 0x7F1000B5;
        public static final int sb_ok 									        = 0x7F100088;
        public static final int sb_location_services_toast 		                = 0x7F100087;
        public static final int sb_location_services_needs_enabling             = 0x7F100086;
        public static final int sb_location_permission_toast 					= 0x7F100085;
        public static final int sb_accept                                       = 0x7F100081;
        public static final int sb_deny                                         = 0x7F100083;
        public static final int sb_denying_location_access                      = 0x7F100084;
        public static final int sb_app_needs_permission                         = 0x7F100082;
        public static final int sb_requires_location_permission                 = 0x7F100089;
        public static final int sb_requires_location_permission_and_services    = 0x7F10008A;
        
        private string(){}
    }
}
