package com.solrelia.laundrycat.utility;

import com.bumptech.glide.request.RequestOptions;

/**
 * The options type GlideRequests stores (Glide's annotation processor would generate it).
 */
public final class GlideOptions extends RequestOptions
{
    public GlideOptions()
    {
        super();
    }
}
