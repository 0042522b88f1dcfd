/*
 * Holds a version string and the int codes for SDK and game lifecycle stages.
 */
package com.minolia.overseas.data;

public class Constants {
    /**
     * Public and not final, so any code can change it at runtime.
     */
    public static String version = "225";

    /**
     * Nine distinct codes, 0x0001 through 0x0009.
     */
    public static final class EventType {

        public static final int SDK_INIT = 0x0001; /* sdk初始化 */
        public static final int START_UP = 0x0002; /* app启动 */
        public static final int SDK_LOGIN_PAGE = 0x0003; /* 登录页面 */
        public static final int SERVER_SELECTED = 0x0004; /* 选服页面 */
        public static final int CROLE_PAGE = 0x0005; /* 创角页面 */
        public static final int CREATE_ROLE = 0x0006; /* 创建角色 */
        public static final int ENTER_GAME = 0x0007; /* 进入游戏 */
        public static final int LEVEL_UP = 0x0008; /* 等级变化 */
        public static final int EXIT_GAME = 0x0009; /* 玩家下线 */
    }
}
