package com.obnotix.im;

import java.util.List;

public interface IMInputListener 
{
	/*********************************************************************************************************
	* Description:获取输入的文本
	*
	* Input: String text 文本消息				
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	public void inputText(String text);
	
	/*********************************************************************************************************
	* Description:获取输入的音频
	*
	* Input: String filePath 音频路径	
	* 								List<Integer> volumnList 音频音量列表
	* 								audioLength 音频时长								
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	public void inputVoice(String filePath, List<Integer> volumnList, long audioLength);
	
	/*********************************************************************************************************
	* Description:获取输入的图片
	*
	* Input: String filePath 图片路径								
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	public void inputImage(String filePath);
	
	/*********************************************************************************************************
	* Description:获取输入的表情，并设置到Input				
	*
	* Input: String data 为Face的名字	
								
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	public void inputFace(String data);
	
	/*********************************************************************************************************
	* Description:根据输入状态，让上层显示为或取消位置区域		
	*
	* Input: boolean up true为下方弹出输入框
								
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	public void status(boolean up);
	
	/*********************************************************************************************************
	* Description: 当EditText焦点改变时，发送会话到底部消息	
																					
	* Output: void NULL							
	* Return: void NULL											   				
	* Throws: void NULL
	*********************************************************************************************************/
	public void changeFocus();
}
