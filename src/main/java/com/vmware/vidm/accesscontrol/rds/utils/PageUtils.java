/*
 * Converts a Spring Data page into the application's own Page type, copying content and counts.
 */
package com.vmware.vidm.accesscontrol.rds.utils;

import com.vmware.vidm.accesscontrol.utils.Page;

public class PageUtils<T> {

    /**
     * Page size comes from the elements actually on this page, so a last page holding 3 of a
     * requested 20 reports 3.
     */
    public Page<T> convertToPage(org.springframework.data.domain.Page ruleSetsPaged) {
        //spring represent pages numbers starting from 0, we starting from 1.
        return new Page().withPageNumber(ruleSetsPaged.getNumber() + 1)
                .withTotalPages(ruleSetsPaged.getTotalPages())
                .withPageSize(ruleSetsPaged.getNumberOfElements())
                .withTotalElements(ruleSetsPaged.getTotalElements())
                .withElements(ruleSetsPaged.getContent());
    }
}
