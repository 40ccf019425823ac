/*
 * Pairs a list of items with a long total. Nothing here ties total to the list's size, so total
 * can count more rows than one page holds.
 */
package com.syletec.message.model;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分页结果
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PageResult<T> implements Serializable {

    private List<T> list;

    private long total;
}
