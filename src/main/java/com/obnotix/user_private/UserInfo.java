/*
 * Plain holder of one user's ID, name, sex code and portrait path.
 */
package com.obnotix.user_private;

/**
 * 用户信息：性别 0 男，1 女，-1 未知；头像为本地文件路径（同步时暂为服务器地址）
 */
public class UserInfo {
    public int userID;
    public String userName;
    public int userSex = -1;
    public String userPortrait;
}
