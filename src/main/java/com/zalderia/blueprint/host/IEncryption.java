package com.zalderia.blueprint.host;

/**
 * 宿主提供的加密、解密能力（BpSDKInstance.registerEncryption）
 */
public interface IEncryption {
}
